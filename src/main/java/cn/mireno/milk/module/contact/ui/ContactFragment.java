/*
 * Shows the signed-in user's contacts as a list sorted by the first letter of each name's
 * spelling, with a letter side bar, a search box, chat on tap and employee deletion on long press.
 * Each resume reads the id, token and user type from preferences and sends a full load request;
 * each change to the search text sends a local lookup instead. Both results come back through
 * onProcessUiResult, which marks type 0 contacts, rebuilds and sorts contactList and hands it to
 * the adapter. Deleting runs in order: long press stores userid, the menu sends an order check,
 * and only a clear check sends the delete, after which the list reloads.
 */
package cn.mireno.milk.module.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.commom.ui.BaseFragment;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ContactBean;
import cn.mireno.milk.module.contact.adapter.ContactAdapter;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.logic.ContactProcessor;
import cn.mireno.milk.module.contact.provider.ContactDaAdapter;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import cn.mireno.milk.utils.CharacterParser;
import cn.mireno.milk.utils.PinyinComparator;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.CustomAlterDialog;
import cn.mireno.milk.view.MenuDialog;
import cn.mireno.milk.view.OnDailogListener;
import cn.mireno.milk.view.SideBar;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通信录<br>
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener,
        OnRefreshViewListener, AdapterView.OnItemClickListener {
    /**
     * Turns a username into its spelling; filledData uses the first letter of that as the
     * contact's section.
     */
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private DefaultImageLoader mImageLoader;
    private ContactProcessor processor;
    private ContactDaAdapter contactDaAdapter;
    private EmployDbAdapter employDbAdapter;
    private View mView;
    /**
     * Raw, untrimmed search text last sent as the local lookup key.
     */
    private String keyString = "";
    private TextView title, back, add_btn, search_btn, dialog;
    private RelativeLayout LRelate, RRelate, RRelate2, emptyLayout;
    /**
     * Sorted list built in onProcessUiResult and given to the adapter; click positions index
     * straight into it, so it must match what the list shows.
     */
    private List<ContactBean> contactList;
    private ListView listView;
    private ContactAdapter mAdapter;
    /**
     * Signed-in user's type, refreshed on each resume; only "0" may add members or delete
     * employees.
     */
    private String type = "";
    private String name;
    private ViewGroup.LayoutParams lp1, lp2;
    private LinearLayout ll_search_zone;
    private EditText searchContentEdt;
    private ImageButton searchClear;
    private Button cancelBtn;
    private SideBar sideBar;
    private String token = "";
    /**
     * Id of the contact last long-pressed; kept across the asynchronous check and delete steps and
     * used to clear local rows after a delete succeeds.
     */
    private String userid;
    /**
     * Signed-in user's own id; an empty value means nobody is logged in.
     */
    private String userID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.contact_layout, null);
        initView();
        // The adapter outlives the view, so a re-created view gets the existing adapter back
        // instead of an empty list.
        if (mAdapter != null) {
            listView.setAdapter(mAdapter);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MilkAssistantApp.getInstance().addActivity(getActivity());
        processor = ContactProcessor.getInstance(getActivity());
        contactDaAdapter = ContactDaAdapter.getInstance(getActivity());
        employDbAdapter = EmployDbAdapter.getInstance(getActivity());
        // Avatar loader handed to the adapter when it is first built; it is stopped in onDestroy.
        mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
                R.drawable.userimg, 100, 100, 1, ImageType.AVATAR_IMG, true,
                0), getActivity());
        // Static registration, so the adapter reports avatar clicks back to this fragment through
        // OnRefreshView.
        ContactAdapter.setOnRefreshViewListener(this);
        // The waiting dialog is shown only when a user id is stored; it is dismissed when the
        // result of the load sent from onResume arrives.
        if (!StringUtil
                .isNullOrEmpty(UserInfoPreferences.getInstance().getUserInfo().id)) {
            showWaitingDialog();
        }
    }

    /**
     * Sends the full contact load; the parameter list holds token first, then type.
     */
    private void initData() {
        List<String> params = new ArrayList<String>();
        params.add(token);
        params.add(type);
        processAction(processor, FusionAction.ContactActionType.GET_USERSIMPLE, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so a login or logout on another screen takes effect before the
        // reload.
        userID = UserInfoPreferences.getInstance().getUserInfo().id;
        token = UserInfoPreferences.getInstance().getToken();
        type = UserInfoPreferences.getInstance().getUserInfo().type;
        initData();
    }

    private void initView() {
        title = (TextView) mView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.contact_title));
        back = (TextView) mView.findViewById(R.id.LButton);
        back.setBackgroundResource(R.drawable.menu);
        LRelate = (RelativeLayout) mView.findViewById(R.id.LRelate);
        LRelate.setOnClickListener(this);
        add_btn = (TextView) mView.findViewById(R.id.RButton);
        add_btn.setBackgroundResource(R.drawable.ico_add_friends);
        RRelate = (RelativeLayout) mView.findViewById(R.id.RRelate);
        RRelate.setOnClickListener(this);
        // Both right-hand top buttons get the top_width dimension as width and fill the bar's
        // height.
        lp1 = RRelate.getLayoutParams();
        lp1.width = (int) getResources().getDimension(R.dimen.top_width);
        lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        RRelate.setLayoutParams(lp1);
        search_btn = (TextView) mView.findViewById(R.id.Rutton);
        search_btn.setBackgroundResource(R.drawable.ico_search_contacts);
        RRelate2 = (RelativeLayout) mView.findViewById(R.id.RRelate2);
        RRelate2.setOnClickListener(this);
        lp2 = RRelate2.getLayoutParams();
        lp2.width = (int) getResources().getDimension(R.dimen.top_width);
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        RRelate2.setLayoutParams(lp2);
        ll_search_zone = (LinearLayout) mView.findViewById(R.id.ll_search_zone);
        cancelBtn = (Button) mView.findViewById(R.id.searchBtn);
        cancelBtn.setText("取消");
        cancelBtn.setOnClickListener(this);
        searchClear = (ImageButton) mView
                .findViewById(R.id.choose_contact_clear_content_imgbtn);
        searchClear.setVisibility(View.GONE);
        searchClear.setOnClickListener(this);
        searchContentEdt = (EditText) mView
                .findViewById(R.id.choose_contact_search_content_txt);
        // Every text change runs a new local lookup.
        searchContentEdt.addTextChangedListener(new MyTextWatcher());
        searchContentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    if (StringUtil.isNullOrEmpty(searchContentEdt.getText()
                            .toString())) {
                    }
                }
            }
        });
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) mView.findViewById(R.id.sidrbar);
        dialog = (TextView) mView.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first contact in the touched letter's section; -1 means no contact
                // has that letter and the list stays where it is.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }

            }
        });
        emptyLayout = (RelativeLayout) mView.findViewById(R.id.list_empty);
        // The empty placeholder stays visible until the first non-empty result arrives.
        emptyLayout.setVisibility(View.VISIBLE);
        listView = (ListView) mView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Stores the pressed contact for the delete flow; the menu callback reads userid
                // later.
                name = contactList.get(position).username;
                userid = contactList.get(position).id + "";
                showDeleteDiaolog();
                return true;
            }
        });
    }

    protected void showDeleteDiaolog() {
        // The menu appears only for type "0" users and never on their own entry, e.g. signed-in id
        // "12" and a pressed contact with id 12 gives no menu.
        if (type.equals("0") && !userID.equals(userid)) {
            String[] mItems = { "删除该员工", "取消" };
            MenuDialog.showCustomListDialog(getActivity(), mItems, true,
                    new MenuItemListener());
        }
    }

    /**
     * Unlike the other requests, the order check sends the bare id string rather than a list.
     */
    private void Check(String userId) {
        processAction(processor, FusionAction.ContactActionType.CHECK_HASORDER, userId);
    }

    /**
     * 为ListView填充数据
     */
    private List<ContactBean> filledData(List<ContactBean> date) {
        List<ContactBean> mSortList = new ArrayList<ContactBean>();
        for (int i = 0; i < date.size(); i++) {
            ContactBean contactBean = new ContactBean();
            contactBean.username = date.get(i).username;
            contactBean.head = date.get(i).head;
            contactBean.id = date.get(i).id;
            contactBean.type = date.get(i).type;
            String sortString = characterParser
                    .getSelling(date.get(i).username).substring(0, 1)
                    .toUpperCase();
            if (sortString.matches("[A-Z]")) {
                contactBean.pinYinName = sortString.toUpperCase();
            } else if (sortString.matches("!")) {
                contactBean.pinYinName = "!";
            } else {
                contactBean.pinYinName = "#";
            }
            mSortList.add(contactBean);
        }
        return mSortList;

    }

    private void hideInput() {
        // 隐藏软键盘
        InputMethodManager im = (InputMethodManager) searchContentEdt
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(searchContentEdt.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the avatar loader's pending work once the fragment is destroyed.
        mImageLoader.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.searchBtn:
            // Clearing the text also fires the watcher, which sends one more lookup with an empty
            // key before focus, button and keyboard are put away.
            searchContentEdt.setText("");
            searchContentEdt.clearFocus();
            cancelBtn.setVisibility(View.GONE);
            hideInput();
            break;
        case R.id.choose_contact_clear_content_imgbtn:
            searchContentEdt.setText("");
            break;
        case R.id.LRelate:
            ((ContentFragment) getActivity()).showLeft();
            break;
        case R.id.RRelate2:
            // Without a signed-in user the login prompt is shown; otherwise the search zone
            // toggles between shown and gone.
            if (StringUtil.isNullOrEmpty(userID)) {
                showDialog();
            } else {
                if (ll_search_zone.getVisibility() == View.VISIBLE) {
                    ll_search_zone.setVisibility(View.GONE);
                } else {
                    ll_search_zone.setVisibility(View.VISIBLE);
                }
            }
            break;
        case R.id.RRelate:
            if (StringUtil.isNullOrEmpty(userID)) {
                showDialog();
            } else {
                // Non-"0" users get a toast and the method returns before the add screen opens.
                if (!type.equals("0")) {
                    showToast("您没有权限添加成员");
                    return;
                }
                Intent intent = new Intent(getActivity(), AddContactActivity.class);
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    private void showDialog() {
        CustomAlterDialog.createDailog(getActivity(), new LoginDailogListener(),
                "", "您还未登录,是否去登录？", getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel), true);
    }

    /**
     * Builds the adapter once, then updates it in place so later results reuse the same adapter
     * and list view.
     */
    private void setAdapter(List<ContactBean> list) {
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(getActivity(), list, mImageLoader);
            listView.setAdapter(mAdapter);
        } else {
            mAdapter.updateListView(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 员工有未完成订单、不能删除时的提示弹窗
     */
    private void ShowDialog() {
        CustomAlterDialog.createDailog(getActivity(), new DailogListener(),
                "", "该员工还有未完成订单，暂时不能删除！", getResources()
                        .getString(R.string.ok), "", true);
    }

    @Override
    protected void onProcessUiResult(Request request, Response response) {
        super.onProcessUiResult(request, response);
        // Runs first for every action, so any reply closes the waiting dialog.
        cancelWaitingDialog();
        switch (request.getActionId()) {
        case FusionAction.ContactActionType.GET_USERSIMPLE:
        // A full load and a search reply share one path because both return a contact list.
        case FusionAction.ContactActionType.GET_CONTACT_DB: {
            if (response != null) {
                int resultCode = response.getResultCode();
                if (resultCode == 200) {
                    @SuppressWarnings("unchecked")
                    List<ContactBean> contact = (List<ContactBean>) response
                            .getResultData();
                    if (contact != null && contact.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        sideBar.setVisibility(View.VISIBLE);
                        for (int i = 0; i < contact.size(); i++) {
                            // A "!" prefix puts type 0 contacts in their own "!" section when
                            // sorted, e.g. "Wang" becomes "!Wang"; onItemClick cuts the first
                            // character off again for these contacts.
                            if (contact.get(i).type == 0) {
                                // type为0的联系人名前加!便于排序
                                contact.get(i).username = "!"
                                        + contact.get(i).username;
                            }
                        }
                        contactList = filledData(contact);
                        // 根据a-z进行排序源数据
                        Collections.sort(contactList, pinyinComparator);
                    } else {
                        // An empty reply hides the list and side bar and shows the placeholder.
                        showToast("没有该联系人");
                        sideBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } else if (resultCode == 404) {

                    // 404 is treated as an expired login and offers a fresh login.
                    showReLogDialog();
                }
                // Runs for every reply; on a non-200 code contactList still holds the previous
                // load's data.
                setAdapter(contactList);
            }

            break;
        }
        case FusionAction.ContactActionType.DELETE_EMPLOY: {
            if (response != null) {
                int resultCode = response.getResultCode();
                if (resultCode == 200) {
                    showToast("删除成功");
                    try {
                        // Removes the deleted employee from both local tables; any exception here
                        // is swallowed so the reload below still runs.
                        contactDaAdapter.deleteById(userid);
                        employDbAdapter.deleteById(userid);
                    } catch (Exception e) {
                    }
                    // Reloads from the server so the list drops the deleted employee.
                    initData();
                } else if (resultCode == 404) {
                    showReLogDialog();
                } else
                    showToast("删除失败");
            }
            break;
        }
        case FusionAction.ContactActionType.CHECK_HASORDER: {
            if (response != null) {
                int resultCode = response.getResultCode();
                if (resultCode == 200) {
                    // A reply of "2" means unfinished orders, so only the notice is shown; any
                    // other string starts the delete with a progress dialog.
                    if (((String) response.getResultData()).equals("2"))
                        ShowDialog();
                    else {
                        showProgressDialog("正在删除...");
                        deleteEmploy();
                    }

                } else if (resultCode == 404) {
                    showReLogDialog();
                }
            }
            break;
        }
        }
    }

    /**
     * 重新登录弹窗
     */
    protected void showReLogDialog() {
        CustomAlterDialog.createDailog(getActivity(), new DailogReListener(),
                "提示", "您的身份已过期，请重新登录！", getResources().getString(
                        R.string.relogin_ok), getResources().getString(
                        R.string.relogin_cancel), true);

    }

    /**
     * Sends the delete for the stored userid; note the order here is id first, then token.
     */
    private void deleteEmploy() {
        List<String> params = new ArrayList<String>();
        params.add(userid);
        params.add(token);
        processAction(processor, FusionAction.ContactActionType.DELETE_EMPLOY, params);

    }

    /**
     * Only the first item, the delete entry, acts: it shows the waiting dialog and starts the
     * order check.
     */
    private class MenuItemListener implements OnMenuItemListener {

        @Override
        public void onItemClick(int position, String title) {
            switch (position) {
            case 0:
                showWaitingDialog();
                Check(userid);
                break;

            default:
                break;
            }

        }
    }

    /**
     * Positive answer to the not-logged-in prompt opens the login screen; the negative one just
     * closes.
     */
    private class LoginDailogListener implements OnDailogListener {

        @Override
        public void onPositiveButton() {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onNegativeButton() {

        }
    }

    /**
     * Both buttons do nothing; the unfinished-orders dialog only informs.
     */
    private class DailogListener implements OnDailogListener {

        @Override
        public void onPositiveButton() {

        }

        @Override
        public void onNegativeButton() {

        }
    }

    /**
     * 重新登录监听
     */
    private class DailogReListener implements OnDailogListener {

        /**
         * Sends the user to the login screen after an expired login.
         */
        @Override
        public void onPositiveButton() {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onNegativeButton() {

        }
    }

    /**
     * Called by the adapter with the clicked ContactBean; opens that user's info screen with the
     * id passed as a string under "userid".
     */
    @Override
    public void OnRefreshView(Object object) {
        ContactBean contactBean = (ContactBean) object;
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        intent.putExtra("userid", contactBean.id + "");
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping one's own entry does nothing; any other contact opens a conversation.
        if (!userID.equals(contactList.get(position).id + "")) {
            String userName;
            if (contactList.get(position).type == 0) {
                userName = contactList.get(position).username;
                // Drops the "!" added for type 0 contacts, so "!Wang" is shown as "Wang".
                userName = userName.substring(1, userName.length());
            } else {
                userName = contactList.get(position).username;
            }
            Intent im_msg = new Intent(getActivity(),
                    ConversationActivity.class);
            im_msg.putExtra("targetName", userName);
            // The conversation target id is the contact id prefixed with "s", e.g. id 42 becomes
            // "s42".
            im_msg.putExtra("targetId", "s" + contactList.get(position).id);
            im_msg.putExtra("targetHead", contactList.get(position).head);
            startActivity(im_msg);
        }

    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The clear button shows only when the trimmed text is non-empty, while the lookup
            // below uses the untrimmed text.
            String searchString = searchContentEdt.getText().toString().trim();
            if (StringUtil.isNullOrEmpty(searchString)) {
                searchClear.setVisibility(View.GONE);
            } else {
                searchClear.setVisibility(View.VISIBLE);
            }
            keyString = s.toString();
            processAction(processor, FusionAction.ContactActionType.GET_CONTACT_DB, keyString);

        }

    }
}
