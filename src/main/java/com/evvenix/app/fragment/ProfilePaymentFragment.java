/*
 * Shows the user's PayPal and bank-transfer payment methods for editing and writes edits back into
 * the same PayMethod objects. getInstance puts the list into the fragment arguments, and
 * onCreateView reads it back on first creation. initUI binds the widgets, and fillData copies each
 * method's values into them. updateProfileData later compares the widgets against the objects,
 * updates whichever differ and reports whether anything changed. onCheckedChanged keeps the two
 * default checkboxes exclusive, so checking one unchecks the other.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evvenix.app.R;
import com.evvenix.app.pojo.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付资料相关的信息
 */
public class ProfilePaymentFragment extends ProfileBaseFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PaymentFragment";

    private static final String EXTRA_PAYMENT = "extra_payment";

    /**
     * 当前用户的支付信息
     */
    private List<UserProfile.PayMethod> mPaymentMethodList;

    // PayPal 账户信息
    private EditText mPaypalAccount;
    private CheckBox mPayPalCheckbox;

    // Bank 卡信息
    private EditText mBankCode;
    private EditText mBankNumber;
    private CheckBox mBankCheckbox;

    /**
     * @param paymentMethodList 当前用户的支付方式列表
     */
    public static ProfilePaymentFragment getInstance(List<UserProfile.PayMethod> paymentMethodList) {
        ProfilePaymentFragment f = new ProfilePaymentFragment();
        Bundle bundle = new Bundle();
        // The raw cast requires the caller to pass an actual ArrayList; any other List
        // implementation makes this cast throw.
        bundle.putParcelableArrayList(EXTRA_PAYMENT, (ArrayList) paymentMethodList);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so inflation, argument loading and
        // filling run only once and text typed into the fields survives.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.profile_payment_fragment, container,
                    false);
            // 初始化数据
            mPaymentMethodList = getArguments().getParcelableArrayList(EXTRA_PAYMENT);
            Log.e(TAG, "payment : " + mPaymentMethodList);

            initUI(mRootView);
            fillData();
        }

        // A view can have only one parent, so the cached root is detached from its previous
        // container before being returned for re-attachment.
        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    @Override
    protected void initUI(View rootView) {
        mPaypalAccount = (EditText) rootView.findViewById(R.id.paypal_account);
        mPayPalCheckbox = (CheckBox) rootView.findViewById(R.id.paypal_check_box);
        mBankCode = (EditText) rootView.findViewById(R.id.bank_code_edit);
        mBankNumber = (EditText) rootView.findViewById(R.id.bank_number_edit);
        mBankCheckbox = (CheckBox) rootView.findViewById(R.id.bank_check_box);

        // Both checkboxes share this listener, which tells them apart by view id.
        mPayPalCheckbox.setOnCheckedChangeListener(this);
        mBankCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    protected void fillData() {
        // With no payment methods, all fields stay blank and both boxes stay unchecked.
        if (mPaymentMethodList == null || mPaymentMethodList.isEmpty()) {
            return;
        }

        // Items of any other type id are ignored, and a later item of the same type overwrites the
        // fields set by an earlier one.
        for (UserProfile.PayMethod pay : mPaymentMethodList) {
            // process paypal item
            if (pay.getPaymentMethodTypeId().equals("PAYPAL")) {
                mPaypalAccount.setText(pay.getAccount());
                // Only an exact "Y" checks the box, and setChecked fires onCheckedChanged, which
                // unchecks the other box; if both methods are flagged "Y", the one later in the
                // list ends up checked.
                if (null != pay.getIsDefault() && pay.getIsDefault().equals("Y")) {
                    mPayPalCheckbox.setChecked(true);
                }
            } else if (pay.getPaymentMethodTypeId().equals("BANK_TRANSFER")) {
                // process bank transfer item
                mBankCode.setText(pay.getBankCode());
                mBankNumber.setText(pay.getAccount());
                if (null != pay.getIsDefault() && pay.getIsDefault().equals("Y")) {
                    mBankCheckbox.setChecked(true);
                }
            }
        }
    }

    /**
     * 更新支付资料信息
     */
    @Override
    public boolean updateProfileData() {
        boolean changed = false;

        // All widget values are read once, before the loop.
        String paypalAccount = mPaypalAccount.getText().toString();
        String bankCode = mBankCode.getText().toString();
        String bankAccount = mBankNumber.getText().toString();

        boolean payPalChecked = mPayPalCheckbox.isChecked();
        boolean bankChecked = mBankCheckbox.isChecked();

        // With no payment methods, as in fillData, there is nothing to write back.
        if (mPaymentMethodList == null) {
            return changed;
        }

        for (UserProfile.PayMethod payMethod : mPaymentMethodList) {
            // PayPal
            if (payMethod.getPaymentMethodTypeId().equals("PAYPAL")) {
                // 保存 PayPal 账号
                if ((payMethod.getAccount() == null && !paypalAccount.trim().equals(""))
                        || (payMethod.getAccount() != null && !payMethod.getAccount().equals(
                                paypalAccount))) {
                    // The account is replaced when the stored value is null and the field has
                    // non-blank text, or when the stored value differs from the exact field text.
                    // For example, stored null with field "  " leaves it null, while stored "a@b"
                    // with an empty field sets it to "" and marks a change.
                    payMethod.setAccount(paypalAccount);
                    changed = true;
                }
                // 保存 PayPal 是否作为默认支付方式
                String isDef = payMethod.getIsDefault();
                // A checked box always writes "Y", but only a previous null or "N" counts as a
                // change; any other previous value is overwritten silently.
                if (payPalChecked) {
                    payMethod.setIsDefault("Y");
                    if (isDef == null || isDef.equals("N")) {
                        changed = true;
                    }
                } else {
                    // Unchecking clears only an exact "Y"; a null flag stays null and is not
                    // counted.
                    if (isDef != null && isDef.equals("Y")) {
                        payMethod.setIsDefault("N");
                        changed = true;
                    }
                }

            } else if (payMethod.getPaymentMethodTypeId().equals("BANK_TRANSFER")) {
                // The blank test trims but the equality test does not, so stored "ABC" against
                // field "ABC " counts as a change and stores the trailing space.
                if ((payMethod.getBankCode() == null && !"".equals(bankCode.trim()))
                        || (payMethod.getBankCode() != null && !payMethod.getBankCode().equals(
                                bankCode))) {
                    payMethod.setBankCode(bankCode);
                    changed = true;
                }

                if ((payMethod.getAccount() == null && !"".equals(bankAccount.trim()))
                        || (payMethod.getAccount() != null && !payMethod.getAccount().equals(
                                bankAccount))) {
                    // The bank account follows the same rule as the PayPal account but reads the
                    // bank number field.
                    payMethod.setAccount(bankAccount);
                    changed = true;
                }

                // 保存银行转账是否作为默认支付方式
                String isDef = payMethod.getIsDefault();
                // The bank default flag follows the same rule as the PayPal one, driven by the
                // bank checkbox.
                if (bankChecked) {
                    payMethod.setIsDefault("Y");
                    if (isDef == null || isDef.equals("N")) {
                        changed = true;
                    }
                } else {
                    if (isDef != null && isDef.equals("Y")) {
                        payMethod.setIsDefault("N");
                        changed = true;
                    }
                }
            }
        }

        Log.e(TAG, "changed : " + changed);

        return changed;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uncheck events are ignored, so both boxes can be left unchecked, and the
        // setChecked(false) made below fires this listener again with false, which ends the chain.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.paypal_check_box:
                    mBankCheckbox.setChecked(false);
                    break;

                case R.id.bank_check_box:
                    mPayPalCheckbox.setChecked(false);
                    break;
            }
        }
    }
}
