/*
 * Full-width dialog for collecting training photos. It previews a camera and takes a photo on tap,
 * then saves it as JPEG to a private file. It then opens ScaleSearchDialog so the user can name
 * the goods, and uploads the file with that goods' bar code as goodsSn. onStart chooses the camera
 * from SP_SW_CHECK_SUB: UvcCameraHelper on a surface view when true, CameraUtil with a CameraX
 * PreviewView otherwise. takePhoto and dismiss branch on whether uvcCameraHelper is set. tvStatus
 * reports each step and failure.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import com.blankj.utilcode.util.SPUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.http.UploadImage;
import com.lorsavo.util.CameraUtil;
import com.lorsavo.util.UvcCameraHelper;
import com.serenegiant.widget.AspectRatioSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * AI study: photographs goods on the scale with the camera the cashier uses for recognition, lets
 * the user pick which weighed goods it is and uploads the photo under its bar code (UPLOAD_URL),
 * the pictures the shop's recognition model is trained on.
 */
public class ScaleTransDialog extends Dialog {

    /**
     * The constructor casts the context, so it must be an AppCompatActivity.
     */
    private final AppCompatActivity activity;
    private UvcCameraHelper uvcCameraHelper;
    private TextView tvStatus;
    /**
     * One file reused for every capture; each photo overwrites the last.
     */
    private File photo;

    public ScaleTransDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.activity = (AppCompatActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scale_trans);
        setCanceledOnTouchOutside(false);
        tvStatus = findViewById(R.id.tv_trans_status);
        findViewById(R.id.btn_trans_close).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_trans_photo).setOnClickListener(v -> takePhoto());
        // Lives in the app-private "clt" directory.
        photo = new File(activity.getDir("clt", Context.MODE_PRIVATE), "trans.jpg");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MATCH_PARENT makes the dialog as wide as the screen.
        DialogWindow.center(this, WindowManager.LayoutParams.MATCH_PARENT);
        // Same camera choice as the cashier screen.
        if (SPUtils.getInstance().getBoolean("SP_SW_CHECK_SUB", false)) {
            // Only the preview view for the chosen camera is made visible.
            AspectRatioSurfaceView surface = findViewById(R.id.preview_trans_usb);
            surface.setVisibility(View.VISIBLE);
            uvcCameraHelper = new UvcCameraHelper(surface, activity, new UvcCameraHelper.OnImageCapturedListener() {
                @Override
                public void onImageCaptured(Bitmap bitmap) {
                    // The captured bitmap goes through the same save-and-pick path as the
                    // CameraUtil branch.
                    pickGoods(bitmap);
                }

                @Override
                public void onError() {
                    tvStatus.setText("拍照失败");
                }
            });
        } else {
            PreviewView preview = findViewById(R.id.preview_trans);
            preview.setVisibility(View.VISIBLE);
            // CameraUtil keeps the camera state itself; takePhoto and dismiss reach it through
            // static calls.
            CameraUtil.startCameraPreview(activity, preview);
        }
    }

    private void takePhoto() {
        tvStatus.setText("拍照中...");
        // uvcCameraHelper is set only in the USB branch of onStart, so null selects the CameraUtil
        // path.
        if (uvcCameraHelper != null) {
            uvcCameraHelper.startTakePhoto(true);
        } else {
            CameraUtil.screenPreview(new CameraUtil.OnImageCapturedListener() {
                @Override
                public void onImageCaptured(Bitmap bitmap, int rotation) {
                    pickGoods(bitmap);
                }

                @Override
                public void onError() {
                    tvStatus.setText("拍照失败");
                }
            });
        }
    }

    /** Saves the photo, then asks which weighed goods it shows and uploads it under its bar code. */
    private void pickGoods(Bitmap bitmap) {
        // Full-quality JPEG; try-with-resources closes the stream. On any write error only the
        // status changes, and no picker opens.
        try (FileOutputStream fos = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            tvStatus.setText("保存照片失败");
            return;
        }
        tvStatus.setText("请选择照片中的商品");
        // The upload reads photo when a goods is tapped, so the file must still hold this capture
        // then.
        ScaleSearchDialog dialog = new ScaleSearchDialog(activity).setOnItemClickListener(item -> {
            tvStatus.setText("上传中：" + item.getName());
            // e.g. a goods with bar code 6901234 is uploaded to UPLOAD_URL + "?goodsSn=6901234".
            EasyHttp.post(activity).api(new UploadImage(photo, ServerApi.UPLOAD_URL + "?goodsSn=" + item.getGoods_sn()))
                    .request(new OnHttpListener<BaseResponse<String>>() {
                        @Override
                        public void onSucceed(BaseResponse<String> result) {
                            tvStatus.setText("上传成功：" + item.getName());
                        }

                        @Override
                        public void onFail(Exception e) {
                            tvStatus.setText("上传失败：" + e.getMessage());
                        }
                    });
        });
        // show() runs onCreate first, so the picker's adapter exists when the goods reply is
        // drawn.
        dialog.show();
        dialog.initData();
    }

    @Override
    public void dismiss() {
        // Releases whichever camera onStart opened. The helper is nulled after release so it is
        // not released twice.
        if (uvcCameraHelper != null) {
            uvcCameraHelper.releaseCamera();
            uvcCameraHelper = null;
        } else {
            CameraUtil.clearCamera();
        }
        super.dismiss();
    }
}
