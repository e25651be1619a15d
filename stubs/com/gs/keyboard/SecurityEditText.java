// Working replacement for the secure keyboard field (com.gs.keyboard): an EditText using the system keyboard.
package com.gs.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SecurityEditText extends EditText {
    public SecurityEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
