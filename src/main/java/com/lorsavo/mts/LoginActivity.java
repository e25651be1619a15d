/*
 * Sign-in screen for a cashier app. It fills in the last username and offers a popup of past
 * accounts, stored as one comma-joined string, anchored to the username field. The password comes
 * from a numeric dialog that submits at once. Credentials go out as JSON; on an accepted reply the
 * token, shop, user and optional Bluetooth door data are stored, global request headers are set
 * and the cashier screen opens. A toggled panel edits the server address. At start, a stored CID
 * is sent as a header with an init request whose reply replaces the account history.
 */
package com.lorsavo.mts;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.hjq.http.EasyConfig;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.BlueOpenDoorSet;
import com.lorsavo.dialog.PendingVipDialog;
import com.lorsavo.http.ServerApi;
import com.lorsavo.http.request.LoginRequest;
import com.lorsavo.model.AuthInitResp;
import com.lorsavo.model.LoginOutEntity;
import com.lorsavo.util.OkHttpUtil;
import com.lorsavo.util.StringUtil;
import com.king.zxing.util.LogUtils;
import com.socks.library.KLog;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class LoginActivity extends AbstractActivity implements View.OnClickListener {
    public Button btnLogin = null;
    public EditText etUser = null;
    public EditText etPwd = null;
    private LinearLayout llNet =null;
    private EditText etBaseUrl;
    /**
     * Preference keys for the inherited get, save and saveForResult helpers; USERNAME brings back
     * the last signed-in name in initView.
     */
    public String USERNAME = "username";
    public String BASE_URL = "base_url";
    private Disposable disposable;
    /**
     * A new popup is built each time the history opens; this field holds only the latest one.
     */
    private ListPopupWindow listPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideTitle();
        setContentView(R.layout.activity_login);
        // The permission request runs on its own, and the view is built without waiting for the
        // user's answer.
        requestPermissions();
        initView();
    }

    private void initView() {
        btnLogin = (Button) findViewById(R.id.btn_main_login);
        etUser = (EditText) findViewById(R.id.username_edit);
        etPwd = (EditText) findViewById(R.id.password_edit);
        // The password field cannot take focus, so no soft keyboard opens; a tap still fires the
        // click listener set below, which opens the numeric dialog instead.
        etPwd.setFocusable(false);
        findViewById(R.id.tv_network_config).setOnClickListener(this);
        String userName = get(USERNAME);
        etUser.setText(userName);
        llNet = (LinearLayout) findViewById(R.id.layout_net);
        etBaseUrl = (EditText) findViewById(R.id.et_baseurl);
        Button btnSave = (Button) findViewById(R.id.bt_setting_url);
        btnSave.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        etPwd.setOnClickListener(view-> showNumberDialog());

        // Only an ACTION_UP inside the end compound drawable (index 2) opens the history. With a
        // 400px field and a 48px icon, any x of 352 or more counts. Other touches return false, so
        // normal editing goes on.
        etUser.setOnTouchListener((view, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() >= etUser.getWidth()
                        - etUser.getCompoundDrawables()[2].getBounds().width()) {
                    showListPopulWindow();
                    // Swaps the end icon to the pull-up arrow while the list is open; the popup's
                    // dismiss listener swaps it back.
                    etUser.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login),null,   getResources().getDrawable(R.drawable.ic_pull_up),null);
                        // The touch is consumed by returning true, so performClick is called to
                        // keep the usual click handling and accessibility event.
                        view.performClick();
                        return true;
                    }
                }
            return false;
        });




        // Shows the current application-wide server root in the hidden network panel so it can be
        // edited.
        etBaseUrl.setText(BKBApplication.WEB_ROOT);
        // The init call runs only when a CID has been stored. It is first added to the shared
        // config, so this request and every later one carries it.
        if (!BKBApplication.get("CID").isEmpty()){
            EasyConfig.getInstance().addHeader("androidToken", BKBApplication.get("CID"));
            EasyHttp.get(LoginActivity.this)
                    .api(ServerApi.USER_INIT).request(new HttpCallback<AuthInitResp>(this) {
                @Override
                public void onSucceed(AuthInitResp result) {
                    super.onSucceed(result);
                    KLog.d("==============auth: " + GsonUtils.toJson(result));
                    // On an accepted reply with a list the stored history is replaced: it is
                    // cleared first, then each non-empty mobile is added in server order.
                    if ((result.getErrno() == 200 || result.getErrno() == 0) && result.getData() != null) {
                        BKBApplication.clearAccount();
                        for (int i=0;i<result.getData().size();i++){
                            AuthInitResp.DataDTO dataDTO = result.getData().get(i);
                            if(dataDTO.getMobile() != null && !dataDTO.getMobile().isEmpty()){
                                BKBApplication.saveAccount(dataDTO.getMobile());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog's result is ignored when it is empty or the "remove" marker. Any other value
     * fills the password and calls the login button's click, so choosing a password both enters
     * and submits it.
     */
    private void showNumberDialog() {
        PendingVipDialog mPendingVipDialog = new PendingVipDialog(this, "密码：","0","请输入登录密码");
        mPendingVipDialog.setOnItemClickListener(number -> {
            if ("remove".equals(number) || number.isEmpty()) return;
            etPwd.setText(number);
            btnLogin.callOnClick();
        }).setShowType(PendingVipDialog.COUPON);
        mPendingVipDialog.show();
    }

    /**
     * Builds the list from the stored history plus a final clear-history entry. For example, "a,b"
     * becomes [a, b, clear]: positions 0 and 1 fill the username, and position 2 wipes the stored
     * history.
     */
    private void showListPopulWindow() {
        String accounts = BKBApplication.getAccount();
        // With no history only a message is shown and no popup is created.
        if(TextUtils.isEmpty(accounts)){
            showMsg("暂无历史记录");
            return;
        }
        String[] list = (accounts+",清除历史记录").split(",");

        listPopupWindow = new ListPopupWindow(LoginActivity.this);

        listPopupWindow.setAdapter(new ArrayAdapter<String>
                (LoginActivity.this, android.R.layout.simple_list_item_1,list));

        listPopupWindow.setAnchorView(etUser);//以用户名输入框为基准

        // Modal, so the popup takes all touch and key input while it is open.
        listPopupWindow.setModal(true);

        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            if (position != list.length-1){
                etUser.setText(list[position]);
            }else{
                BKBApplication.clearAccount();
            }
            listPopupWindow.dismiss();

        });
        // Runs on every dismissal, whether after a pick or after touching outside, so the arrow
        // always goes back to pull-down once the list closes.
        listPopupWindow.setOnDismissListener(()->{
            etUser.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login),null,   getResources().getDrawable(R.drawable.ic_pull_down),null);
        });
        if (!listPopupWindow.isShowing()) {
            listPopupWindow.show();
        }
    }

    /**
     * Asks for storage, camera, Bluetooth scan and connect, audio and phone-state permissions in
     * one request. A grant is only logged, and a denial has no handler here.
     */
    private void requestPermissions() {
        XXPermissions.with(this)
                .permission(Permission.READ_EXTERNAL_STORAGE)
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .permission(Permission.CAMERA)
                .permission(Manifest.permission.BLUETOOTH_SCAN)
                .permission(Manifest.permission.RECORD_AUDIO)
                .permission(Manifest.permission.BLUETOOTH_CONNECT)
                .permission(Permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        LogUtils.d("==============开始检测app版本是否有更新==============");
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {

                    }
                });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The typed URL is applied in three places: the application-wide WEB_ROOT, the
            // persisted BASE_URL entry and the HTTP library's server. The toast reports only the
            // persisted save; the other two are set even if it fails.
            case R.id.bt_setting_url:{
                String url = etBaseUrl.getText().toString();
                BKBApplication.WEB_ROOT = url;
                boolean saved = saveForResult(BASE_URL, url);
                if (saved){
                    Toast.makeText(this, "配置成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "配置失败", Toast.LENGTH_SHORT).show();
                }
                EasyConfig.getInstance().setServer(url);
                break;
            }
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_main_login: { // 登录
                // Login needs a non-empty username. The password may be empty, and both are
                // trimmed before sending.
                if (!TextUtils.isEmpty(etUser.getText().toString())) {

                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.setUsername(etUser.getText().toString().trim());
                    loginRequest.setPassword(etPwd.getText().toString().trim());
                    // The LoginRequest serves as the api descriptor and, serialized by Gson, as
                    // the JSON body.
                    EasyHttp.post(LoginActivity.this)
                            .api(loginRequest)
                            .body(new JsonBody(new Gson().toJson(loginRequest)))
                            .request(new HttpCallback<LoginOutEntity>(this) {
                                @Override
                                public void onSucceed(LoginOutEntity response) {
                                    super.onSucceed(response);
                                    // Both 0 and 200 count as success, the same rule the init call
                                    // uses.
                                    if (response.getErrno() == 0 || response.getErrno() == 200) {
                                        String userName = etUser.getText().toString();
                                        // Splits the stored history on commas and compares trimmed
                                        // entries, so " bob" matches "bob" and each name is
                                        // appended only once.
                                        String[] spAccount = BKBApplication.getAccount().split(",");
                                        boolean isSame = false;
                                        for (String s:spAccount){
                                            if(userName.trim().equals(s.trim())){
                                                isSame = true;
                                                break;
                                            }
                                        }
                                        if(!isSame){
                                            BKBApplication.saveAccount(etUser.getText().toString().trim());
                                        }
                                        // Stored untrimmed under USERNAME, and restored into the
                                        // field by initView next time.
                                        save(USERNAME, etUser.getText().toString());
                                        showMsg("商户编号："+response.getData().getMerId());

                                        // The merchant id is turned into a string by concatenation
                                        // before it is stored.
                                        saveShopId(response.getData().getMerId()+"");
                                        saveShopName(response.getData().getShopName());

                                        BKBApplication.save("token", response.getData().getToken());
                                        BKBApplication.save("pwd", etPwd.getText().toString().trim());
                                        BKBApplication.save("nickName", response.getData().getUser().getUser_name());
                                        BKBApplication.save("subject", response.getData().getSubject());
                                        BKBApplication.save("userId", response.getData().getUser().getId());

                                        // Door settings are written only when the reply has a
                                        // Bluetooth address. The time is the point value with a
                                        // leading "0", so a point of 5 becomes "05".
                                        boolean hasBltAddress = !StringUtil.isNullOrEmpty(response.getData().getBltAddress());
                                        if (hasBltAddress){
                                            BlueOpenDoorSet blueOpenDoorSet = new BlueOpenDoorSet();
                                            blueOpenDoorSet.setAddress(response.getData().getBltAddress());
                                            blueOpenDoorSet.setTime("0"+response.getData().getPoint());
                                            LogUtils.i("===无人值守配置："+blueOpenDoorSet.toString());
                                            // Stored as the object's toString text under the key
                                            // that BluetoothActivity defines.
                                            save(BluetoothActivity.BLUETOOTH_OPEN_DOOR_CONFIG,blueOpenDoorSet.toString());
                                        }

                                        // OkHttpUtil gets the user's token, while the header below
                                        // uses the data-level token; the two come from different
                                        // fields of the reply.
                                        OkHttpUtil.token = response.getData().getUser().getToken();
                                        startActivity(new Intent(LoginActivity.this, CashierActivity.class));

                                        // These headers stay in the shared config and go out with
                                        // every later request made through it.
                                        EasyConfig.getInstance()
                                                .addHeader("X-Nideshop-Token", response.getData().getToken())//设置的头部不可以带有中文，否者会请求失败
                                                .addHeader("shopId", response.getData().getMerId())//设置的头部不可以带有中文，否者会请求失败
                                                .addHeader("platform", "3");//设置的头部不可以带有中文，否者会请求失败
                                    } else {
                                        // On a rejected login only the server's message is shown;
                                        // nothing is stored.
                                        showMsg(response.getErrmsg());
                                    }
                                }
                            });
                }
            }
            break;
            case R.id.tv_network_config:
                // The network panel flips between shown and gone on each tap of the config label.
                if (llNet.getVisibility() == View.VISIBLE) {
                    llNet.setVisibility(View.GONE);
                } else {
                    llNet.setVisibility(View.VISIBLE);
                }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d("关闭:LoginActivity");
    }
}
