/*
 * Shows an update prompt with a scrollable message. On confirm, it downloads a file from a URL
 * into the app cache directory through InstallUtils and shows percentage progress. With type 0,
 * the finished download goes through an install-permission check and then to the system installer,
 * falling back to a browser download if installation fails. With type 1, it instead reports
 * success to the supplied callback and closes. The cancelable flag is shared by the buttons and
 * download callbacks: when false, ignoring or closing the prompt kills the app process, and a
 * failed download restores it as the dialog's cancelable setting.
 */
package com.lorsavo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chanlaituan.mall.R;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.king.zxing.util.LogUtils;
import com.maning.updatelibrary.InstallUtils;

public class AppUpdateDialog extends Dialog {
    /**
     * Holds only the relative suffix until a constructor runs; both constructors replace it with
     * the cache directory path followed by a suffix, e.g. a cache dir ending in "/cache" gives
     * ".../cache/clt/update.apk".
     */
    public String SAVE_APK_PATH = "/clt/update.apk";//下载保存路径（相对缓存目录）

    private TextView progressTv;
    private LinearLayout buttonLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    Activity activity;
    private Context mContext;
    private String apkUrl;
    private String info;
    /**
     * When false, back press cannot dismiss the dialog, and leaving it through the ignore or close
     * button ends the process.
     */
    private boolean cancelable = true;
    /**
     * 1 selects the report-to-callback path after download; any other value, including the default
     * 0, selects installation.
     */
    private Integer type = 0 ;
    /**
     * Only used when type is 1; the four-argument constructor leaves it null and type 0, so that
     * path never reaches it there.
     */
    private SuperAutoHumenInterface callback ;

    /**
     * Uses the default save suffix and leaves type 0, so a completed download is installed.
     */
    public AppUpdateDialog(final Activity activity, String apkUrl, String info, boolean cancelable) {
        super(activity);
        this.mContext = activity;
        this.SAVE_APK_PATH = this.mContext.getCacheDir() + this.SAVE_APK_PATH ;

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        //背景变暗程度
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the content behind the dialog to 30 percent.
        params.dimAmount = 0.3f;
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.info = info;
        this.cancelable = cancelable;
    }

    /**
     * Same window setup as the shorter constructor, but appends the caller's savePath to the cache
     * directory and sets the completion mode and callback.
     */
    public AppUpdateDialog(final Activity activity, String apkUrl, String info, boolean cancelable , String savePath , Integer type , SuperAutoHumenInterface callback){
        super(activity);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        this.mContext = activity;
        //背景变暗程度
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.3f;
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.info = info;
        this.SAVE_APK_PATH =this.mContext.getCacheDir() + savePath ;
        this.type = type;
        this.cancelable = cancelable;
        this.callback = callback ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_update);
        TextView cancelTv = findViewById(R.id.cancel_tv);
        ImageView closeIv = findViewById(R.id.close_iv);
        TextView infoTv = findViewById(R.id.info_tv);
        TextView versionTv = findViewById(R.id.version_tv);
        TextView confirmTv = findViewById(R.id.confirm_tv);
        buttonLayout = findViewById(R.id.button_layout);
        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.progressBar);
        progressTv = findViewById(R.id.progress_tv);

        infoTv.setText(info);
        cancelTv.setText("忽略");
        closeIv.setVisibility(View.VISIBLE);

        // Lets long update text scroll inside its TextView instead of being cut off.
        infoTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Dismisses first, then ends the process when not cancelable; if the process survives, any
        // download in progress is cancelled.
        cancelTv.setOnClickListener(v -> {
            dismiss();
            if (!cancelable) {
                Process.killProcess(Process.myPid());
            }
            InstallUtils.cancleDownload();
        });

        // Unlike the ignore button, this does not cancel a download.
        closeIv.setOnClickListener(v -> {
                dismiss();
                if (!cancelable) {
                    Process.killProcess(Process.myPid());
                }
        });

        confirmTv.setOnClickListener(v -> {
            String url = apkUrl;
            LogUtils.i("======load:" + url);
            // An empty or null URL stops here with a toast and leaves the buttons visible, so
            // nothing is downloaded.
            if (TextUtils.isEmpty(url)) {
                BKBApplication.showToast("更新地址错误");
                return;
            }
            startDownload(url);
        });

        // Back-press dismissal follows the constructor flag, while outside taps are always
        // ignored.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    private void startDownload(String url) {
        // Swaps the buttons for the progress area and blocks back-press and outside-tap dismissal
        // until the download finishes or fails.
        buttonLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        LogUtils.i("======下载地址:" + url);
        LogUtils.i("======保存路径:" + SAVE_APK_PATH);
        InstallUtils.with(getContext())
                //必须-下载地址
                .setApkUrl(url)
                //非必须-下载保存的文件的完整路径
                .setApkPath(SAVE_APK_PATH)
                //非必须-下载回调
                .setCallBack(new InstallUtils.DownloadCallBack() {

                    @Override
                    public void onStart() {
                        progressBar.setProgress(0);
                    }

                    @Override
                    public void onComplete(String path) {
                        // Type 1 hands the result to the callback with code 3 and closes without
                        // installing; other types go to the install permission check.
                        if( type == 1 ){
                            BKBApplication.showToast("模型加载完成");
                            callback.operateSuccess(3,"加载完成");
                            dismiss();
                        }else{
                            installWithPermission(path);
                        }

                    }

                    @Override
                    public void onLoading(long total, long current) {
                        // Multiplies in long before dividing so the percentage stays exact for
                        // large files, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
                        int pro = (int) (current * 100 / total);
                        progressTv.setText("正在下载更新(" + pro + "%)");
                        progressBar.setProgress(pro);
                    }

                    @Override
                    public void onFail(Exception e) {
                        LogUtils.e("===error:" + e.getMessage());
                        BKBApplication.showToast("下载失败，请重试");
                        // Brings back the buttons so the user can retry, and restores back-press
                        // dismissal to the constructor flag.
                        buttonLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        setCancelable(cancelable);
                    }

                    @Override
                    public void cancle() {

                    }
                })
                //开始下载
                .startDownload();

    }

    /**
     * Checks the install permission for the host activity; when granted it installs at once,
     * otherwise it asks the user to open the setting, and a second refusal there finishes the
     * activity.
     */
    private void installWithPermission(String path) {
        InstallUtils.checkInstallPermission(activity, new InstallUtils.InstallPermissionCallBack() {
            @Override
            public void onGranted() {
                //去安装APK
                installApk(path);
            }

            @Override
            public void onDenied() {
                //弹出弹框提醒用户
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle("提示")
                        .setMessage("必须授权才能安装APK，请设置允许安装")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("设置", (dialog, which) -> {
                            // Opening the setting needs a live activity; a destroyed one only gets
                            // a toast.
                            if (activity.isDestroyed()) {
                                BKBApplication.showToast("发生错误，请重新打开APP");
                                return;
                            }
                            //打开设置页面
                            InstallUtils.openInstallPermissionSetting(activity, new InstallUtils.InstallPermissionCallBack() {
                                @Override
                                public void onGranted() {
                                    //去安装APK
                                    installApk(path);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    //仍未授权，关闭页面
                                    BKBApplication.showToast("获取权限失败,无法安装!请设置权限后重新安装!");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    // Without the permission the downloaded file cannot be
                                    // installed, so the host activity is closed after the toast.
                                    activity.finish();
                                }
                            });
                        })
                        .create();
                alertDialog.show();

            }
        });
    }

    /**
     * 安装
     */
    final void installApk(String filePath) {
        // Hands the file to InstallUtils; success means the system installer was opened, and
        // failure falls back to downloading apkUrl in a browser.
        InstallUtils.installAPK(activity, filePath, new InstallUtils.InstallCallBack() {

            @Override
            public void onSuccess() {
                //onSuccess：表示系统的安装界面已经打开
                BKBApplication.showToast("正在安装程序");
            }

            @Override
            public void onFail(Exception e) {
                //安装失败，改用浏览器下载安装
                BKBApplication.showToast("安装失败,请使用浏览器安装");
                InstallUtils.installAPKWithBrower(activity, apkUrl);
            }
        });
        // Runs right after the request without waiting for either callback, so the dialog closes
        // whether installation starts or fails.
        dismiss();
    }



}
