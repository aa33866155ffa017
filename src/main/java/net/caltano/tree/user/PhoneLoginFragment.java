/*
 * Validates the typed phone number and SMS code by length only, then asks UserRequest to send a
 * code or to log in. Two views close the screen.
 */
package net.caltano.tree.user;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import net.caltano.base.R;
import net.caltano.conf.user.UserRequest;
import net.caltano.ui.BaseFragment;

public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {
    private EditText phoneInput;
    private EditText codeInput;

    @Override
    protected int getLayoutRes() {
        return 2130968629;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.main).setOnClickListener(this);
        view.findViewById(2131689751).setOnClickListener(this);
        view.findViewById(2131689762).setOnClickListener(this);
        view.findViewById(2131689763).setOnClickListener(this);
        phoneInput = (EditText) view.findViewById(2131689760);
        codeInput = (EditText) view.findViewById(2131689761);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main || id == 2131689751) {
            close();
        } else if (id == 2131689762) {
            Editable phoneText = phoneInput.getEditableText();
            // Only the length is checked: exactly 11 characters goes on to the request, while 10
            // or 12 get the toast.
            if (phoneText.length() == 11) {
                UserRequest request = new UserRequest(getContext());
                request.requestSmsCode(phoneText.toString());
            } else {
                showToast("请输入11位手机号码");
            }
        } else if (id == 2131689763) {
            Editable phoneText = phoneInput.getEditableText();
            Editable smsText = codeInput.getEditableText();
            // The phone is checked before the code, so a bad phone length hides a bad code.
            // Example: an 11-character phone with a 6-character code gives the 4-digit code toast.
            if (phoneText.length() != 11) {
                showToast("请输入11位手机号码");
            } else if (smsText.length() != 4) {
                showToast("请输入4位验证码");
            } else {
                UserRequest request = new UserRequest(getContext());
                request.loginByPhone(phoneText.toString(), smsText.toString());
            }
        }
    }
}
