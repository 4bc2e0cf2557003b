/*
 * Drives Form.validate under Robolectric with an application context. check builds a fresh Form,
 * fills the phone, password and repeat fields, and returns the message of the first rule that
 * fails, or null when all pass. The cases follow the rules in turn: empty phone, wrong phone,
 * empty password, short password, and then the repeat mismatch, which counts only when
 * registering.
 */
package com.lorvenia.crazysight.pad.widget;

import android.widget.EditText;

import com.lorvenia.crazysight.pad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
	private static String check(String tel, String password, String repeat, boolean isRegister) {
		Form form = new Form(RuntimeEnvironment.getApplication());
		form.setTel(tel);
		form.setPassword(password);
		((EditText) form.findViewById(R.id.form_repeat_password)).setText(repeat);
		return form.validate(isRegister);
	}

	@Test
	public void theFirstFieldThatFailsIsNamedAndTheRepeatCountsOnlyWhenRegistering() {
		// With every field empty only the phone message comes back, so validation stops at the
		// first failure.
		assertEquals("请输入手机号", check("", "", "", true));
		assertEquals("请输入正确的11位手机号", check("23800138000", "123456", "123456", false));
		assertEquals("请输入密码", check("13800138000", "", "", false));
		assertEquals("密码不能少于6位", check("13800138000", "12345", "12345", true));
		assertEquals("两次输入的密码不一致", check("13800138000", "123456", "123457", true));
		// The same mismatch passes outside register mode, so the repeat is compared only when
		// registering.
		assertNull(check("13800138000", "123456", "123457", false));
		assertNull(check("13800138000", "123456", "123456", true));
	}
}
