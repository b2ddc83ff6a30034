package us.fc2.util.form;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one support form post: the form id, the sender's mail address and labelled
 * custom fields in the order added.
 */
public class FormRequest {

    private final String mFormId;
    private final String mMailAddress;
    private final List<String[]> mFields = new ArrayList<String[]>();

    public FormRequest(String formId, String mailAddress) {
        mFormId = formId;
        mMailAddress = mailAddress;
    }

    /**
     * Adds a field; a null value is sent as "".
     */
    public void addCustomField(String label, String value) {
        mFields.add(new String[] {label, value == null ? "" : value});
    }

    /**
     * Form parameters: form_id, mail, then label_N and value_N for field N from 0.
     */
    Bundle toParams() {
        Bundle b = new Bundle();
        b.putString("form_id", mFormId == null ? "" : mFormId);
        b.putString("mail", mMailAddress == null ? "" : mMailAddress);
        for (int i = 0; i < mFields.size(); i++) {
            b.putString("label_" + i, mFields.get(i)[0] == null ? "" : mFields.get(i)[0]);
            b.putString("value_" + i, mFields.get(i)[1]);
        }
        return b;
    }
}
