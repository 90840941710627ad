/*
 * Shows one product for viewing or editing and saves it back through SiteProcessor. initData
 * requests the detail by the intent's "id", and onProcessUiResult passes the reply to setView,
 * which rebuilds the text fields, the picture strip (via addPicView) and the package list (via
 * RefreshView). Picker and MilkPlanActivity results come back through onActivityResult and change
 * imageList and mealList in place. submitData then turns both lists into comma-joined strings and
 * sends one UPDATE_PRODUCT request. imageList and editViews are kept in step by the picture id
 * stored as each view's tag, and onChangeIndex decides whether a picked image replaces a picture
 * or adds a new one.
 */
package cn.mireno.milk.module.site.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader.LoaderConfig;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseActivity;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.MealBean;
import cn.mireno.milk.modle.ProductDetailBean;
import cn.mireno.milk.modle.ProductImgBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.site.adapter.MealDeleteAdapter;
import cn.mireno.milk.module.site.logic.SiteProcessor;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.utils.BitMapUtils;
import cn.mireno.milk.utils.EnvUtil;
import cn.mireno.milk.utils.LocalBitmapUtil;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.PickImageActivity.PickImageAction;
import cn.mireno.milk.view.SelectPicPopupWindow;
import cn.mireno.milk.view.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MilkDetailActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnRefreshViewListener {

    /**
     * Request code for adding a package; the returned MealBean is appended to mealList.
     */
    private final static int          REQUEST_PLAN    = 100;
    /**
     * Request code for editing the package at which_select; the returned fields are copied onto
     * that entry.
     */
    private final static int          REQUEST_UPDATE  = 200;

    private TextView                  title;
    private TextView                  back;
    private RelativeLayout            LRelate;
    private TextView                  save_btn;
    private RelativeLayout            RRelate;

    private TextView                  line;
    private EditText                  type_edt, price_edt,brief_edt;
    private ImageView                 pro_add;
    private LinearLayout              mPicListLayout;
    private SelectPicPopupWindow      menuWindow;
    private SiteProcessor             processor;

    /**
     * Comma-joined "id,base64" pairs built by submitData; reset to empty at the start of each
     * submit.
     */
    private String                    imgString       = "";
    private String                    id;
    private String                    siteId;
    /**
     * Comma-joined package fields built by submitData; empty when there are no packages.
     */
    private String                    pack            = "";
    /**
     * User type read from preferences. An empty value or "0" allows editing; any other value makes
     * the screen read-only and blocks the actions.
     */
    private String                    type            = "";
    private String                    token           = "";
    /**
     * Counter for locally picked pictures. It starts at the marker 9000000 and is incremented
     * before use, so the first local picture gets id 9000001. submitData sends any id above
     * 9000000 as 0.
     */
    private int                       Index           = 9000000;
    private int                       onClickedIndex  = 0;
    /**
     * Tag of the picture tapped for replacement. While it is nonzero, the next picked image
     * replaces that picture; at zero, a new picture is added. setImgToView resets it to 0 after a
     * replacement.
     */
    private int                       onChangeIndex   = 0;

    /**
     * Inflated picture cells in the order they were added to mPicListLayout. Each cell is tagged
     * with its picture id so the handlers can find it.
     */
    private ArrayList<View>           editViews       = new ArrayList<View>();
    /**
     * One bean per shown picture. isChange marks the pictures that submitData must encode and
     * upload.
     */
    private List<ProductImgBean>      imageList       = new ArrayList<ProductImgBean>();
    private RelativeLayout            add_lay;
    private SwipeListView             listview;
    DefaultImageLoader                mImageLoader;
    /**
     * Packages shown in listview. Starts empty so packages can be added before the detail arrives;
     * setView replaces it wholesale with server data.
     */
    private List<MealBean>            mealList;
    private MealDeleteAdapter         mAdapter;

    private MealBean                  mealBean;
    /**
     * List position opened in onItemClick, used when the REQUEST_UPDATE result returns.
     */
    private int                       which_select;
    /**
     * Position passed by the adapter for deletion, read again when the DELETE_PACK reply arrives.
     */
    private int                       location;

    /**
     * initView runs before initData so every view field is bound before a detail result can reach
     * setView.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.milk_detail_layout);
        MilkAssistantApp.getInstance().addActivity(this);
        // Registers this activity as the adapter's static refresh listener, so a delete in a list
        // row arrives in OnRefreshView.
        MealDeleteAdapter.setOnRefreshListener(this);
        initView();
        initData();
    }

    /**
     * Reads the user type and token and builds the image loader. If the intent carries a non-empty
     * "id", it shows a progress dialog and requests the product detail; without an id nothing is
     * loaded and the fields stay empty.
     */
    private void initData() {
        processor = SiteProcessor.getInstance(this);
        type = UserInfoPreferences.getInstance().getUserInfo().type;
        token = UserInfoPreferences.getInstance().getToken();
        mImageLoader = new DefaultImageLoader(new LoaderConfig(R.drawable.milk, 300, 100, 1, ImageType.OTHERS_IMG, true, 0), this);
        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getStringExtra("id");
            siteId = intent.getStringExtra("siteId");
            if (!StringUtil.isNullOrEmpty(id)) {
                showProgressDialog("加载中...");
                processAction(processor, FusionAction.SiteActionType.GET_PRODUCT_DETAIL, id);
            }
        }
    }

    private void initView() {
        title = (TextView) this.findViewById(R.id.title);
        title.setText(this.getResources().getString(R.string.pocket_milk_detail));
        back = (TextView) this.findViewById(R.id.LButton);
        back.setBackgroundResource(R.drawable.btn_back);
        LRelate = (RelativeLayout) this.findViewById(R.id.LRelate);
        LRelate.setOnClickListener(this);
        save_btn = (TextView) this.findViewById(R.id.RButton);
        save_btn.setText(this.getResources().getString(R.string.save));
        RRelate = (RelativeLayout) this.findViewById(R.id.RRelate);
        RRelate.setOnClickListener(this);
        type_edt = (EditText) findViewById(R.id.type_edt);
        price_edt = (EditText) findViewById(R.id.price_edt);
        brief_edt = (EditText)findViewById(R.id.brief_edt);
        pro_add = (ImageView) findViewById(R.id.pro_add);
        line = (TextView) findViewById(R.id.line);
        add_lay = (RelativeLayout) findViewById(R.id.add_lay);
        add_lay.setOnClickListener(this);
        pro_add.setOnClickListener(this);
        mPicListLayout = (LinearLayout) findViewById(R.id.add_pic_list_layout);
        listview = (SwipeListView) findViewById(R.id.delete_list);
        listview.setOnItemClickListener(this);
        // The popup offers camera or album; its buttons are handled by itemsOnClick.
        menuWindow = new SelectPicPopupWindow(MilkDetailActivity.this, itemsOnClick);
        mealList = new ArrayList<MealBean>();
    }

    /**
     * Back always finishes. The other actions need a type that is empty or "0". With any other
     * type, tapping pro_add does nothing, while add_lay and save show a "no permission" toast.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pro_add:
                if (StringUtil.isNullOrEmpty(type) || type.equals("0")) {
                    menuWindow.showAtLocation((View) MilkDetailActivity.this.findViewById(R.id.milk_add_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
            case R.id.add_lay:
                if (StringUtil.isNullOrEmpty(type) || type.equals("0")) {
                    Intent intent = new Intent(MilkDetailActivity.this, MilkPlanActivity.class);
                    startActivityForResult(intent, REQUEST_PLAN);
                } else {
                    showToast("您没有权限操作");
                }
                break;
            case R.id.LRelate:
                finish();
                break;
            case R.id.RRelate:
                if (StringUtil.isNullOrEmpty(type) || type.equals("0")) {
                    submitData();
                } else {
                    showToast("您没有权限操作");
                }
                break;
            default:
                break;
        }

    }

    // 为弹出窗口实现监听类
    private OnClickListener itemsOnClick = new OnClickListener() {

                                             // The popup is dismissed first. The picker mode is
                                             // passed both as the extra and as the request code,
                                             // so onActivityResult can send both MODE_ALBUM and
                                             // MODE_CAMERA results to setImgToView.
                                             public void onClick(View v) {
                                                 menuWindow.dismiss();
                                                 switch (v.getId()) {
                                                     case R.id.btn_take_photo: {
                                                         Intent intent = new Intent(PickImageAction.ACTION);
                                                         intent.putExtra(PickImageAction.EXTRA_MODE, PickImageAction.MODE_CAMERA);
                                                         startActivityForResult(intent, PickImageAction.MODE_CAMERA);
                                                     }
                                                         break;
                                                     case R.id.btn_album: {
                                                         Intent intent = new Intent(PickImageAction.ACTION);
                                                         intent.putExtra(PickImageAction.EXTRA_MODE, PickImageAction.MODE_ALBUM);
                                                         startActivityForResult(intent, PickImageAction.MODE_ALBUM);
                                                     }
                                                         break;
                                                     default:
                                                         break;
                                                 }

                                             }

                                         };

    // 图片
    private void addPicView(final int id, final String imageUrl) {
        // id 9000000 means imageUrl is a local file path: a fresh id is taken from Index, the
        // bitmap is decoded from disk, and isChange is true so the picture is uploaded on save.
        // Any other id is a server picture, loaded by URL with isChange false. The id becomes the
        // tag of the image, the delete icon and the cell.
        ProductImgBean productImgBean = new ProductImgBean();

        View picView = (View) this.getLayoutInflater().inflate(R.layout.image_layout, mPicListLayout, false);
        ImageView image = (ImageView) picView.findViewById(R.id.img_pro);
        ImageView delete = (ImageView) picView.findViewById(R.id.delete_img);

        // Editing users keep the delete icon; for any other type it is hidden.
        if (StringUtil.isNullOrEmpty(type) || type.equals("0")) {

        } else {
            delete.setVisibility(View.GONE);
        }

        if (id == 9000000) {
            Index++;
            Bitmap bitmap = LocalBitmapUtil.convertToBitmap(imageUrl);
            image.setImageBitmap(bitmap);
            image.setTag(Index);
            delete.setTag(Index);
            picView.setTag(Index);
            productImgBean.id = Index;
            productImgBean.url = imageUrl;
            productImgBean.isChange = true;
            imageList.add(productImgBean);
        } else {
            image.setTag(id);
            delete.setTag(id);
            picView.setTag(id);
            mImageLoader.loadImage(image, imageUrl);
            productImgBean.id = id;
            productImgBean.url = imageUrl;
            productImgBean.isChange = false;
            imageList.add(productImgBean);
        }

        mPicListLayout.addView(picView);
        editViews.add(picView);

        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remembers which picture to replace. Only editing users get the picker popup, and
                // its result goes to setImgToView.
                onChangeIndex = (Integer) v.getTag();
                if (StringUtil.isNullOrEmpty(type) || type.equals("0")) {
                    menuWindow.showAtLocation((View) MilkDetailActivity.this.findViewById(R.id.milk_add_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });

        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finds the cell whose tag matches, then removes that cell and every bean with the
                // same id. For server pictures it also asks the server to delete; local pictures
                // were never uploaded, so they are only removed locally. The id checked below is
                // the addPicView argument captured by this listener.
                onClickedIndex = (Integer) v.getTag();
                Logger.i("tag", "onClickedIndex=" + onClickedIndex);
                if (editViews != null && editViews.size() > 0) {
                    for (int index = 0; index < editViews.size(); index++) {
                        View view = editViews.get(index);
                        if (onClickedIndex == (Integer) view.getTag()) {
                            mPicListLayout.removeView(picView);
                            editViews.remove(index);

                            // Matches are collected first and removed with removeAll, so imageList
                            // is not changed while it is being iterated.
                            List<ProductImgBean> imgRemove = new ArrayList<ProductImgBean>();
                            for (ProductImgBean result : imageList) {
                                if (result.id == onClickedIndex) {
                                    imgRemove.add(result);
                                }
                            }
                            imageList.removeAll(imgRemove);

                            // 本地新增的图片不需要请求服务器删除
                            if (id != 9000000) {
                                showProgressDialog("删除中...");
                                List<Object> params = new ArrayList<Object>();
                                params.add(onClickedIndex + "");
                                params.add(token);
                                processAction(processor, FusionAction.SiteActionType.DELETE_IMG, params);
                            }
                        }
                    }
                }
                // The add button is hidden at three or more pictures. For example, deleting one of
                // three leaves two and shows the button again.
                if (imageList.size() > 2) {
                    pro_add.setVisibility(View.GONE);
                } else {
                    pro_add.setVisibility(View.VISIBLE);
                }
            }
        });// click delete

        if (imageList.size() > 2) {
            pro_add.setVisibility(View.GONE);
        } else {
            pro_add.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds pack and imgString, then checks name, price and brief in that order, showing a toast
     * for the first empty one. It sends UPDATE_PRODUCT with the params in this fixed order: id,
     * name, price, images, pack, siteId, brief, token.
     */
    private void submitData() {
        pack = "";
        imgString = "";
        if (mealList != null && mealList.size() > 0) {
            String prdString = "";
            for (int i = 0; i < mealList.size(); i++) {
                String id;
                // A package with a null id, such as one created locally, is sent with id 0.
                if (mealList.get(i).id == null) {
                    id = "0";
                } else {
                    id = mealList.get(i).id;
                }
                // For example, packages {null,"A",30,2} and {"7","B",10,0} give
                // "0,A,30,2,7,B,10,0,"; the trailing comma is then removed below.
                prdString = prdString + id + "," + mealList.get(i).content + "," + mealList.get(i).num
                            + "," + mealList.get(i).preferential + ",";
            }
            if (!StringUtil.isNullOrEmpty(prdString)) {
                pack = prdString.substring(0, prdString.length() - 1);
                Logger.i("tag", "pack=" + pack);
            }
        }

        if (StringUtil.isNullOrEmpty(type_edt.getText().toString())) {
            showToast("请输入牛奶品种名称");
        } else if (StringUtil.isNullOrEmpty(price_edt.getText().toString())) {
            showToast("请输入金额 ");
        } else if (StringUtil.isNullOrEmpty(brief_edt.getText().toString())) {
            showToast("请输入牛奶简介 ");
        } else {

            String img_str = "";
            String img = "";
            // 当图片有变化时，做图片判断
            if (imageList != null && imageList.size() > 0) {
                for (int i = 0; i < imageList.size(); i++) {
                    // 如果有变化
                    if (imageList.get(i).isChange == true) {
                        int imageID;
                        // Changed server pictures keep their id, while local ones are sent as 0.
                        // For example, a replaced server picture with id 15 sends "15,<base64>",
                        // and a new local picture 9000001 sends "0,<base64>".
                        if (imageList.get(i).id > 9000000) {
                            imageID = 0;
                        } else {
                            imageID = imageList.get(i).id;
                        }
                        // 获取转化后的base64图片字符串
                        String base64Url = BitMapUtils.bitmapToString(LocalBitmapUtil.convertToBitmap(imageList.get(i).url), 100);
                        // For changed pictures, url holds the local path set by addPicView or
                        // setImgToView; it is decoded and base64-encoded here.
                        img_str = img_str + imageID + "," + base64Url + ",";
                        // Only used for the log line below.
                        img = img + imageID + imageList.get(i).url;
                    }
                }

            }
            // Unchanged pictures add nothing, so imgString stays empty when no picture changed.
            if (!StringUtil.isNullOrEmpty(img_str)) {
                imgString = img_str.substring(0, img_str.length() - 1);
            }
            Logger.i("tag", "img=" + img);

            showProgressDialog("正在更新...");

            List<String> params = new ArrayList<String>();
            params.add(id);
            params.add(type_edt.getText().toString());
            params.add(price_edt.getText().toString());
            params.add(imgString);
            params.add(pack);
            params.add(siteId);
            params.add(brief_edt.getText().toString());
            params.add(token);
            // The reply is handled in the UPDATE_PRODUCT branch of onProcessUiResult.
            processAction(processor, FusionAction.SiteActionType.UPDATE_PRODUCT, params);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, are ignored; super is still
        // called.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_PLAN:
                    // The new package is only shown here; it reaches the server on the next save,
                    // inside pack.
                    mealBean = (MealBean) data.getSerializableExtra("mealBean");
                    mealList.add(mealBean);
                    RefreshView();
                    break;
                case REQUEST_UPDATE:
                    mealBean = (MealBean) data.getSerializableExtra("mealBean");
                    Logger.i("tag", "返回 ID=" + mealBean.id);
                    // Fields are copied onto the existing entry instead of replacing the object,
                    // so other fields of that entry, such as isLocal, are kept.
                    mealList.get(which_select).id = mealBean.id;
                    mealList.get(which_select).content = mealBean.content;
                    mealList.get(which_select).preferential = mealBean.preferential;
                    mealList.get(which_select).num = mealBean.num;
                    RefreshView();
                    break;
                case PickImageAction.MODE_ALBUM:
                    setImgToView(data);
                    break;
                case PickImageAction.MODE_CAMERA:
                    setImgToView(data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing except a toast when there is no SD card, and nothing at all when the returned
     * path is empty or the file does not exist. With onChangeIndex set, it swaps the matching
     * cell's bitmap and points that bean at the new path with isChange true, so save uploads it.
     * Otherwise it adds a new local picture through the 9000000 marker.
     */
    private void setImgToView(Intent data) {
        if (!EnvUtil.isExitSDCard()) {
            showToast("SD卡不存在");
        } else {
            if (data != null) {
                String imagePath = data.getStringExtra(PickImageAction.EXTRA_IMAGE_PATH);
                if (!StringUtil.isNullOrEmpty(imagePath)) {
                    File imageFile = new File(imagePath);
                    if (imageFile.exists()) {

                        // 更改图片
                        if (onChangeIndex != 0) {
                            if (editViews != null && editViews.size() > 0) {
                                for (int index = 0; index < editViews.size(); index++) {
                                    View view = editViews.get(index);
                                    // 找到对应的图片
                                    if (onChangeIndex == (Integer) view.getTag()) {
                                        ImageView image = (ImageView) view.findViewById(R.id.img_pro);
                                        Bitmap bitmap = LocalBitmapUtil.convertToBitmap(imagePath);
                                        image.setImageBitmap(bitmap);
                                        if (imageList != null && imageList.size() > 0) {
                                            for (int i = 0; i < imageList.size(); i++) {
                                                if (imageList.get(i).id == onChangeIndex) {
                                                    Logger.i("tag", "onChangeIndex" + onChangeIndex);
                                                    imageList.get(i).url = imagePath;
                                                    imageList.get(i).isChange = true;
                                                }
                                            }
                                        }

                                        // Cleared so the next pick adds a picture instead of
                                        // replacing one.
                                        onChangeIndex = 0;
                                    }

                                }

                            }
                        } else {
                            addPicView(9000000, imagePath);
                        }
                    }

                }
            }
        }
    }

    /**
     * Read-only mode for users whose type is neither empty nor "0".
     */
    private void setViewEnableFalse() {
        type_edt.setEnabled(false);
        brief_edt.setEnabled(false);
        price_edt.setEnabled(false);
    }

    /**
     * Dismisses the waiting dialog on every reply, then branches on the action id. A result code
     * of 200 means success, and 404 on update or delete opens the re-login dialog. A null response
     * only closes the dialog.
     */
    @Override
    protected void onProcessUiResult(Request request, Response response) {
        super.onProcessUiResult(request, response);
        cancelWaitingDialog();
        ProductDetailBean proBean;
        switch (request.getActionId()) {
            case FusionAction.SiteActionType.GET_PRODUCT_DETAIL:
                if (response != null) {
                    int resultCode = response.getResultCode();
                    if (resultCode == 200) {
                        proBean = (ProductDetailBean) response.getResultData();
                        setView(proBean);
                    }
                }
                break;
            case FusionAction.SiteActionType.UPDATE_PRODUCT:
                if (response != null) {
                    int resultCode = response.getResultCode();
                    if (resultCode == 200) {
                        showToast("更新成功");
                        // Reloads the detail after a successful update. setView then rebuilds the
                        // pictures with server ids and isChange false, so they are not uploaded
                        // again.
                        processAction(processor, FusionAction.SiteActionType.GET_PRODUCT_DETAIL, id);
                    } else if (resultCode == 404) {
                        showReLogDialog();
                    } else {
                        showToast("更新失败，请重试！");
                    }
                }
                break;
            case FusionAction.SiteActionType.DELETE_IMG:
                if (response != null) {
                    int resultCode = response.getResultCode();
                    if (resultCode == 200) {
                        showToast("删除成功");
                    } else if (resultCode == 404) {
                        showReLogDialog();
                    } else {
                        showToast("删除失败，请重试");
                    }

                }
                break;
            case FusionAction.SiteActionType.DELETE_PACK:
                if (response != null) {
                    int resultCode = response.getResultCode();
                    if (resultCode == 200) {
                        // A server package is removed from the list only here, after a 200, using
                        // the position stored in OnRefreshView.
                        mealList.remove(location);
                        RefreshView();
                        showToast("删除成功");
                    } else if (resultCode == 404) {
                        showReLogDialog();
                    } else {
                        showToast("删除失败，请重试");
                    }

                }
                break;
        }

    }

    /**
     * The positive button opens LoginActivity; the negative button does nothing.
     */
    protected void showReLogDialog() {
        CustomAlterDialog.createDailog(
            MilkDetailActivity.this,
            new DailogListener(),
            "提示",
            "您的身份已过期，请重新登录！",
            getResources().getString(R.string.relogin_ok),
            getResources().getString(R.string.relogin_cancel),
            true);
    }

    private class DailogListener implements OnDailogListener {

        @Override
        public void onPositiveButton() {
            Intent intent = new Intent(MilkDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onNegativeButton() {
        }
    }

    /**
     * Clears the picture strip, imageList and editViews before adding pictures, so repeated loads
     * (such as after an update) do not duplicate them. Each field's cursor is moved to the end of
     * its text.
     */
    private void setView(ProductDetailBean proBean) {
        if (!StringUtil.isNullOrEmpty(type) && !type.equals("0")) {
            setViewEnableFalse();
        }
        mPicListLayout.removeAllViews();
        imageList.clear();
        editViews.clear();
        type_edt.setText(proBean.name);
        brief_edt.setText(proBean.remarks);
        price_edt.setText(proBean.price + "");
        type_edt.setSelection(proBean.name.length());
        price_edt.setSelection((proBean.price + "").length());
        brief_edt.setSelection(brief_edt.getText().toString().length());

        if (proBean.picture != null && proBean.picture.size() > 0) {
            for (int i = 0; i < proBean.picture.size(); i++) {
                addPicView(proBean.picture.get(i).id, proBean.picture.get(i).url);
            }
        }
        // The list is replaced by the server's setmeal; RefreshView hides the separator line when
        // that is null or empty.
        mealList = proBean.setmeal;
        RefreshView();
    }

    /**
     * A new adapter is built on each refresh rather than notifying the old one.
     */
    private void setAdapter(List<MealBean> list) {
        mAdapter = new MealDeleteAdapter(this, list, listview.getRightViewWidth());
        listview.setAdapter(mAdapter);
    }

    // listview
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens MilkPlanActivity prefilled with the tapped package, with num and preferential
        // passed as strings; the result returns under REQUEST_UPDATE.
        Intent intent = new Intent(this, MilkPlanActivity.class);
        MealBean mealBean = mealList.get(position);
        which_select = position;
        intent.putExtra("name", mealBean.content);
        intent.putExtra("num", mealBean.num + "");
        intent.putExtra("position_id", mealBean.id);
        intent.putExtra("favour", mealBean.preferential + "");
        startActivityForResult(intent, REQUEST_UPDATE);
    }

    @Override
    public void OnRefreshView(Object object) {
        // Local or id-less packages are removed at once. Server packages send DELETE_PACK instead
        // and are removed in onProcessUiResult after a 200, so for them the refresh below still
        // shows the row until the reply arrives.
        location = (Integer) object;
        if (mealList.get(location).isLocal || StringUtil.isNullOrEmpty(mealList.get(location).id)) {
            mealList.remove(location);
        } else {
            showProgressDialog("删除中...");
            List<Object> params = new ArrayList<Object>();
            params.add(mealList.get(location).id);
            params.add(token);
            processAction(processor, FusionAction.SiteActionType.DELETE_PACK, params);
        }
        RefreshView();
    }

    /**
     * Rebuilds the adapter and shows the separator line only when there is at least one package.
     */
    private void RefreshView() {
        setAdapter(mealList);
        if (mealList != null && mealList.size() > 0) {
            line.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.GONE);
        }
    }

}
