/*
 * A Presentation shown on a second display that mirrors the checkout for the customer. In onCreate
 * it loads a QR image and a scrolling subject line, restores the cart saved under TEMP_CAR_GOODS
 * into a two-column grid, subscribes to EventBus and loads a web page. Sticky SecMessageEvent
 * events fill the member, coupon and total fields. Sticky goods-list events replace the cart and
 * switch between the grid (items present) and the web page (empty cart). The subscription ends in
 * onStop or dismiss.
 */
package com.lorsavo.mts;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsavo.adapter.CashierVAdapter;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.grid.ItemGridDecoration;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.event.SecMessageEvent;
import com.king.zxing.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SecondaryDisplayActivity extends Presentation {
    private String tag = "SecondaryDisplayActivity";

    /**
     * Final, because the adapter keeps this instance; updates clear and refill it rather than
     * replacing it.
     */
    private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
    private CashierVAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout llWebview, llGoodsLayout;
    private ImageView icMiniProject;
    private WebView webView;
    /**
     * The outer context passed to the constructor, used for Glide and the grid's layout manager
     * and decoration.
     */
    Context context;

    public SecondaryDisplayActivity(Context outerContext, Display display) {
        super(outerContext, display);
        context = outerContext;
    }

    public SecondaryDisplayActivity(Context outerContext, Display display, int theme) {
        super(outerContext, display, theme);
        context = outerContext;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);

        // 小程序二维码
        icMiniProject = findViewById(R.id.ic_mini_suggt_sec);
        // A millisecond timestamp is appended to the image request so each creation builds a
        // different request for the QR image.
        Glide.with(context).load("https://www.shop.example/mallapi/pic/info?cid=" + BKBApplication.get("CID") + "&merId=" + BKBApplication.getShopId() + "&time=" + System.currentTimeMillis()).into(icMiniProject);
        TextView tvSubject = findViewById(R.id.tv_subject_sec);
        tvSubject.setText(BKBApplication.get("subject"));
        tvSubject.setSingleLine(true);
        tvSubject.setSelected(true);
        tvSubject.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee needs single-line, selected state and MARQUEE ellipsizing together; a repeat
        // limit of -1 scrolls without end.
        tvSubject.setMarqueeRepeatLimit(-1);


        // 商品购物车列表
        String tempGoods = BKBApplication.get("TEMP_CAR_GOODS");
        // The saved cart is read before the adapter is built, so the first draw already shows it;
        // an absent or empty value leaves the grid empty.
        if (tempGoods != null && tempGoods.length() > 0) {
            Type type = new TypeToken<List<GoodsEntity.DataBean>>() {
            }.getType();
            List<GoodsEntity.DataBean> tempList = new Gson().fromJson(tempGoods, type);
            mList.addAll(tempList);
        }
        adapter = new CashierVAdapter(mList);
        recyclerView = findViewById(R.id.recyclerview_sec);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));//新建GridLayoutManager
        recyclerView.addItemDecoration(new ItemGridDecoration(context, 1, R.color.color_blue));
        recyclerView.setAdapter(adapter);

        llWebview = findViewById(R.id.ll_webview_layout);
        webView = findViewById(R.id.webview);
        llGoodsLayout = findViewById(R.id.ll_goods_layout);
        // 获得事件总线的注册器
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtils.i("=============订阅消息：");
            EventBus.getDefault().register(this);
        }

        // JavaScript and DOM storage are enabled for the page loaded below, which shows when the
        // goods grid is hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new MyClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.loadUrl("https://www.shop.example/ls.html");

    }

    @Override
    protected void onStop() {
        LogUtils.i("=============>销毁通知");
        // 获得事件总线的注册器
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * 粘性事件（最后一个发出消息可以接收到）
     */
    @Subscribe(sticky = true)
    public void pushMessageEvent(SecMessageEvent event) {
        LogUtils.i("=============>客显收到消息：" + event.getType() + "," + event.getData());
        // The event type selects which pair of text views to fill: "1" sets mobile and points, "2"
        // mobile and coupon, "3" total and money; other types are ignored.
        if ("1".equals(event.getType())) {
            TextView tv_sec_dialog_mobile = findViewById(R.id.tv_sec_dialog_mobile);
            tv_sec_dialog_mobile.setText(event.getData());
            TextView tv_sec_bonue = findViewById(R.id.tv_sec_bonue);
            tv_sec_bonue.setText("(积分" + event.getMess() + ")");
        } else if ("2".equals(event.getType())) {
            TextView tv_sec_dialog_mobile = findViewById(R.id.tv_sec_dialog_mobile);
            tv_sec_dialog_mobile.setText(event.getData());
            TextView tv_sec_dialog_coupon = findViewById(R.id.tv_sec_dialog_coupon);
            tv_sec_dialog_coupon.setText(event.getMess());
        } else if ("3".equals(event.getType())) {
            TextView tv_sec_total = findViewById(R.id.tv_sec_total);
            tv_sec_total.setText(event.getData());
            TextView tv_sec_money = findViewById(R.id.tv_sec_money);
            tv_sec_money.setText(event.getMess());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // 获得事件总线的注册器
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 粘性事件（最后一个发出消息可以接收到）
     */
    @Subscribe(sticky = true)
    public void goodsListEvent(List<GoodsEntity.DataBean> goodsList) {
        LogUtils.i("=============>客显收到商品列表：" + goodsList);
        // An empty list shows the web page in place of the grid; any items reverse that.
        if (goodsList.size() == 0) {
            llGoodsLayout.setVisibility(View.GONE);
            llWebview.setVisibility(View.VISIBLE);
        } else {
            llWebview.setVisibility(View.GONE);
            llGoodsLayout.setVisibility(View.VISIBLE);
        }
        this.mList.clear();
        this.mList.addAll(goodsList);
        int position = 0;
        // Scrolls to the first chosen item, or to 0 if none is chosen; for [a, b(chosen),
        // c(chosen)] it scrolls to 1.
        for (int i = 0; i < goodsList.size(); i++) {
            if (goodsList.get(i).isChoose()) {
                position = i;
                break;
            }
        }
        recyclerView.scrollToPosition(position);
        adapter.notifyDataSetChanged();
    }

    class MyClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is loaded inside this same WebView instead of being handed to
            // another app.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap facicon) {
            super.onPageStarted(view, url, facicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();//拒绝证书无效的请求
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The Presentation's title follows the title of the page that loaded last.
            SecondaryDisplayActivity.this.setTitle(title);
        }
    }
}
