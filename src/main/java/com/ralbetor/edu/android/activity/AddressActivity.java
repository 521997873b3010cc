/*
 * Form screen for creating or editing one shipping address. When launched with an "address"
 * parcelable, it pre-fills the fields and enables delete; otherwise it starts blank. The region is
 * picked in an AddressSelector panel inside fl_container, whose listener fills the province, city,
 * county and street fields. Saving first validates and copies the text inputs into fields, then
 * posts everything to App.Shop.UpAdress on a background task and finishes with RESULT_OK on
 * success. Delete posts the address id to App.Shop.DelAdress.
 */
package com.ralbetor.edu.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.AddressBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.smarttop.library.bean.City;
import com.smarttop.library.bean.County;
import com.smarttop.library.bean.Province;
import com.smarttop.library.bean.Street;
import com.smarttop.library.widget.AddressSelector;
import com.smarttop.library.widget.OnAddressSelectedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddressActivity extends BaseActivity {
    private EditText nameInput;
    private EditText postCodeInput;
    private EditText phoneInput;
    private EditText detailInput;
    private TextView regionText;

    /**
     * Toggled by the default row and sent as "1" or "0"; seeded from the edited address.
     */
    private boolean isDefault;
    private ImageView defaultIcon;
    private View defaultView;
    private TextView deleteView;

    private AddressSelector addressSelector;
    private FrameLayout selectorContainer;
    private View regionLayout;
    private View selectorView;
    /**
     * Null when adding a new address; whether it is set decides the title, the delete button and
     * whether addressId is sent.
     */
    private AddressBean editingAddress;

    /**
     * Filled by validateInput just before a save, then read by the background request.
     */
    private String receiverName;
    private String receiverPhone;
    private String postCode;
    private String detailAddress;
    /**
     * Region parts are set from the edited address or by addressSelectedListener; province, city
     * and county are required, and street may be null.
     */
    private String province;
    private String city;
    private String county;
    private String street;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        nameInput = findViewById(R.id.et_addr_name);
        phoneInput = findViewById(R.id.et_addr_phone);
        detailInput = findViewById(R.id.et_addr_detail);
        postCodeInput = findViewById(R.id.et_addr_code);

        Intent intent = getIntent();
        editingAddress = intent.getParcelableExtra("address");

        deleteView = findViewById(R.id.tv_addr_delete);
        defaultView = findViewById(R.id.ll_default);
        defaultIcon = findViewById(R.id.iv_default);
        defaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDefault = !isDefault;
                defaultIcon.setSelected(isDefault);
            }
        });
        addressSelector = new AddressSelector(this);
        selectorContainer = findViewById(R.id.fl_container);
        regionLayout = findViewById(R.id.ll_ssq);
        regionText = findViewById(R.id.tv_addr_ssq);

        if (editingAddress == null) {
            setTitleRes(R.string.new_addr);
            deleteView.setVisibility(View.GONE);
        } else {
            setTitleRes(R.string.edit_addr);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(deleteClickListener);
            nameInput.setText(editingAddress.getName());
            postCodeInput.setText(editingAddress.getPostCode());
            phoneInput.setText(editingAddress.getPhone());
            detailInput.setText(editingAddress.getAddress());
            province = editingAddress.getProvince();
            city = editingAddress.getCity();
            street = editingAddress.getStreet();
            county = editingAddress.getCounty();
            // Street is optional: province "A", city "B", county "C" and no street give "A B C",
            // and street "D" gives "A B C D".
            regionText.setText(province + " " + city + " " + county + (street == null ? "" : " " + street));
            isDefault = editingAddress.isDefault();
            defaultIcon.setSelected(editingAddress.isDefault());
        }

        regionLayout.setOnClickListener(regionClickListener);
        addressSelector.setIndicatorBackgroundColor(R.color.colorPrimary);
        addressSelector.setTextSelectedColor(R.color.colorPrimary);
        addressSelector.setOnAddressSelectedListener(addressSelectedListener);
        // When the selector reports closing, the container holding it is hidden too.
        addressSelector.setOnDialogCloseListener(new AddressSelector.OnDialogCloseListener() {
            @Override
            public void dialogclose() {
                selectorContainer.setVisibility(View.GONE);
            }
        });
        selectorView = addressSelector.getView();
        // selector panel: full width, 300dp high, pinned to the bottom
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density * 300.0F + 0.5F), Gravity.BOTTOM);
        // The height converts 300dp to pixels and adds 0.5 to round: at density 2.0, 300*2.0+0.5 =
        // 600.5, which truncates to 600.
        selectorContainer.addView(selectorView, params);
        // Tapping the container area around the panel also dismisses it, leaving the region
        // unchanged.
        selectorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorContainer.setVisibility(View.GONE);
            }
        });

        TextView saveButton = findViewById(R.id.toolbar_right_title);
        saveButton.setText("保存");
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(saveClickListener);

        // Focuses the name field and opens the keyboard so typing can start at once.
        nameInput.requestFocus();
        showInput(nameInput);

        // The IME actions step from field to field and end with Done on the detail field.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        postCodeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        detailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * All four region fields are cleared first, so a shorter pick leaves no stale deeper level,
     * and a level is kept only when its parent was picked. Picking province P and city C with no
     * county gives the text "P C" and a null county, which validateInput then rejects. The name
     * member of each chosen item is what gets stored and shown.
     */
    OnAddressSelectedListener addressSelectedListener = new OnAddressSelectedListener() {
        @Override
        public void onAddressSelected(Province province, City city, County county, Street street) {
            AddressActivity.this.province = null;
            AddressActivity.this.city = null;
            AddressActivity.this.county = null;
            AddressActivity.this.street = null;
            StringBuilder stringBuilder = new StringBuilder();
            if (province != null) {
                AddressActivity.this.province = province.name;
                stringBuilder.append(AddressActivity.this.province);
                if (city != null) {
                    AddressActivity.this.city = city.name;
                    stringBuilder.append(" ").append(AddressActivity.this.city);

                    if (county != null) {
                        AddressActivity.this.county = county.name;
                        stringBuilder.append(" ").append(AddressActivity.this.county);
                        if (street != null) {
                            AddressActivity.this.street = street.name;
                            stringBuilder.append(" ").append(AddressActivity.this.street);
                        }
                    }
                }
            }

            selectorContainer.setVisibility(View.GONE);
            regionText.setText(stringBuilder.toString());
        }
    };

    /**
     * Hides the soft keyboard before revealing the selector panel.
     */
    View.OnClickListener regionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            selectorContainer.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validateInput both checks the form and copies the inputs into fields, so it must run
            // before the task reads them; on failure it has already shown a toast.
            if (!validateInput()) return;

            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    return requestSaveAddress(strings);
                }

                @Override
                protected void onPostExecute(String s) {
                    onSaveResult(s);
                }

                protected String requestSaveAddress(String... strings) {
                    Map<String, String> params = new HashMap<>();
                    // addressId goes out only when editing; a new address is sent without it.
                    if (editingAddress != null) {
                        params.put("addressId", editingAddress.getAddressId());
                    }
                    params.put("province", province);
                    params.put("city", city);
                    params.put("county", county);

                    // Street and post code are optional and left out of the request when empty;
                    // province, city and county are always sent because validation required them.
                    if (!TextUtils.isEmpty(street)) {
                        params.put("street", street);
                    }

                    params.put("address", detailAddress);
                    params.put("name", receiverName);
                    params.put("phone", receiverPhone);
                    params.put("isDefault", isDefault ? "1" : "0");

                    if (!TextUtils.isEmpty(postCode)) {
                        params.put("postCode", postCode);
                    }

                    return NetUtil.httpPost(AddressActivity.this, "App.Shop.UpAdress", params);
                }

                // If ret equals SUCCESS_CODE, it toasts, sets RESULT_OK and finishes; any other
                // ret shows the server's msg; an empty or unparsable response, or a missing ret or
                // msg, falls through to the network-failure toast.
                protected void onSaveResult(String s) {
                    super.onPostExecute(s);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                showToast("地址保存成功");
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                showToast(jsonObject.getString("msg"));
                            }
                            // Returning here keeps a handled response from also showing the
                            // network-failure toast.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showToastRes(R.string.error_network_fail);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * This listener is attached only in the edit branch of onCreate, so editingAddress is set
     * whenever it runs.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    return requestDeleteAddress(strings);
                }

                @Override
                protected void onPostExecute(String s) {
                    onDeleteResult(s);
                }

                protected String requestDeleteAddress(String... strings) {
                    Map<String, String> params = new HashMap<>();
                    params.put("addressId", editingAddress.getAddressId());
                    return NetUtil.httpPost(AddressActivity.this, "App.Shop.DelAdress", params);
                }

                // Same handling as save: success toasts and finishes, another ret shows msg, and
                // an empty or unparsable response shows the network-failure toast.
                protected void onDeleteResult(String s) {
                    super.onPostExecute(s);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                showToast("删除地址成功！");
                                // Finishes without calling setResult, unlike save, so the caller
                                // receives the default result.
                                finish();
                            } else {
                                showToast(jsonObject.getString("msg"));
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showToastRes(R.string.error_network_fail);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * Checks name, phone, region and detail in that order and stops at the first gap with a toast.
     * Name and phone are trimmed, so input of only spaces is rejected; detail and post code are
     * stored as typed.
     */
    private boolean validateInput() {
        receiverName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(receiverName)) {
            showToast("请输入收货人");
            return false;
        }

        receiverPhone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(receiverPhone)) {
            showToast("请输入手机号码");
            return false;
        }

        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(county)) {
            showToast("请选择省市区");
            return false;
        }

        detailAddress = detailInput.getText().toString();
        if (TextUtils.isEmpty(detailAddress)) {
            showToast("请输入详细地址");
            return false;
        }

        // The post code is optional, so reaching here always returns true.
        postCode = postCodeInput.getText().toString();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden only when the activity is finishing, not on a temporary pause.
        if (isFinishing()) {
            hideKeyboard();
        }
    }
}
