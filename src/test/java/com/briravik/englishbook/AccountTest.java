/*
 * Robolectric tests that drive the account and feedback screens through their views, with
 * Stand.up() run before each test. The helpers type into EditTexts, then tap a button and wait
 * until the latest toast shows the expected text, so each step finishes its round trip before the
 * next one starts. Captcha fields are filled by copying the code the screen shows. Server state is
 * set or checked directly through Stand.userPhp, and the payment result for recharges is switched
 * through Billing.
 */
package com.briravik.englishbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.billing.Billing;
import com.briravik.english.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        Stand.up();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id, String toast) throws InterruptedException {
        // Resetting first means a toast left over from an earlier step cannot end this wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        // Only the exact text ends the wait, so any other toast does not.
        Stand.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void register(Activity user, String name, String password, String password2, String mail, String code,
            String toast) throws InterruptedException {
        type(user, R.id.resistor_name_text, name);
        type(user, R.id.resistor_pwd_text, password);
        type(user, R.id.resistor_pwd_text2, password2);
        type(user, R.id.resistor_mail_text, mail);
        // null means copy the code the screen shows, which should pass; any other value is typed
        // as given, to test a wrong code.
        type(user, R.id.resistor_code_edit, code != null ? code : HomeTest.text(user, R.id.resistor_code_text));
        tap(user, R.id.resistor_button, toast);
    }

    static void login(Activity user, String name, String password, String toast) throws InterruptedException {
        user.findViewById(R.id.login_text).performClick();
        type(user, R.id.login_name_text, name);
        type(user, R.id.login_pwd_text, password);
        type(user, R.id.login_code_edit, HomeTest.text(user, R.id.login_code_text));
        tap(user, R.id.login_button, toast);
    }

    static void changePassword(Activity user, String old, String password, String toast) throws InterruptedException {
        type(user, R.id.user_pwd_text, old);
        type(user, R.id.user_pwd_text2, password);
        type(user, R.id.user_code_edit, HomeTest.text(user, R.id.user_code_text));
        tap(user, R.id.user_button, toast);
    }

    @Test
    public void registerSignOutSignInAndChangeThePassword() throws Exception {
        // setup() runs the activity through create, start and resume.
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        // With no stored login, the screen opens on the login layout.
        assertTrue(Stand.isShown(user.getWindow().getDecorView(), R.id.login_layout));
        user.findViewById(R.id.resistor_text).performClick();
        register(user, "alice", "pw1", "pw1", "alice@mail.cn", null, "注册成功！");
        // Registering also signs the user in; the name is filled in only after a reply arrives,
        // hence the wait.
        Stand.waitUntil(() -> "alice".equals(HomeTest.text(user, R.id.user_name_textview)));
        // A new account starts with a balance of 0.0.
        assertEquals("0.0", HomeTest.text(user, R.id.user_money_textview));
        assertTrue(Stand.isShown(user.getWindow().getDecorView(), R.id.user_layout));

        tap(user, R.id.user_exit, "退出成功！");
        assertEquals("未登入", HomeTest.text(user, R.id.user_name_textview));
        login(user, "alice", "pw1", "登入成功！");
        Stand.waitUntil(() -> "alice".equals(HomeTest.text(user, R.id.user_name_textview)));

        // A wrong old password is refused, so the password stays pw1.
        changePassword(user, "wrong", "pw2", "修改失败！");
        changePassword(user, "pw1", "pw2", "修改成功！");
        tap(user, R.id.user_exit, "退出成功！");
        // After the change, the old password no longer signs in.
        login(user, "alice", "pw1", "登入失败！");
        login(user, "alice", "pw2", "登入成功！");
        Stand.waitUntil(() -> "alice".equals(HomeTest.text(user, R.id.user_name_textview)));
    }

    @Test
    public void registerRefusesEmptyFieldsOtherPasswordsBadMailWrongCodeAndATakenName() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Each call leaves every field valid but one, so the toast shows which check refused it.
        register(user, "", "pw", "pw", "bob@mail.cn", null, "用户名不能为空");
        register(user, "bob", "", "", "bob@mail.cn", null, "密码不能为空");
        register(user, "bob", "pw", "pw", "", null, "邮箱不能为空");
        register(user, "bob", "pw", "pw2", "bob@mail.cn", null, "两次密码不一致！");
        register(user, "bob", "pw", "pw", "bob.mail.cn", null, "邮箱地址输入错误！");
        register(user, "bob", "pw", "pw", "bob@mail.cn", "x", "验证码错误！");
        // carol is registered on the server directly, so the screen meets a name that is already
        // taken.
        assertEquals("registerSuccess", Stand.userPhp("cmd=register&username=carol&password=pw&email=c@mail.cn"));
        register(user, "carol", "pw", "pw", "carol@mail.cn", null, "该用户名已经被注册，请更换用户名！");
        // None of the refused attempts created bob.
        login(user, "bob", "pw", "登入失败！");
    }

    @Test
    public void rechargeNeedsSignInAnAmountOfOneAndAPaidOrder() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        type(user, R.id.user_addmoney_edit, "5");
        // A recharge is refused before sign-in, even with a valid amount.
        tap(user, R.id.user_addmoney_button, "未登入请登入后充值！");
        assertEquals("registerSuccess", Stand.userPhp("cmd=register&username=dave&password=pw&email=d@mail.cn"));
        login(user, "dave", "pw", "登入成功！");
        Stand.waitUntil(() -> "0.0".equals(HomeTest.text(user, R.id.user_money_textview)));
        // 0.5 falls below the lower bound, so this amount is refused.
        type(user, R.id.user_addmoney_edit, "0.5");
        tap(user, R.id.user_addmoney_button, "充值金额必须大于1元");
        type(user, R.id.user_addmoney_edit, "5");
        // While Billing reports the order unpaid, the recharge is refused, and the next check
        // confirms the balance on the server is still 0.0.
        tap(user, R.id.user_addmoney_button, "充值未完成：订单未支付！");
        assertTrue(Stand.userPhp("cmd=getUser&username=dave&password=pw").contains("\"money\":0.0"));
        // It is reset in finally, so a failure here cannot leave later tests seeing paid orders.
        Billing.setPaid(true);
        try {
            tap(user, R.id.user_addmoney_button, "充值成功！");
        } finally {
            Billing.setPaid(false);
        }
        Stand.waitUntil(() -> "5.0".equals(HomeTest.text(user, R.id.user_money_textview)));
    }

    @Test
    public void feedbackIsRefusedWhenEmptyTooLongOrWithAWrongCodeAndElseSent() throws Exception {
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        tap(suggest, R.id.suggest_button, "建议不能空！");
        // 151 copies of 'a', one more than the 150-character limit.
        type(suggest, R.id.suggest_edit, new String(new char[151]).replace('\0', 'a'));
        tap(suggest, R.id.suggest_button, "建议不能超过150个字符！");
        type(suggest, R.id.suggest_edit, "Please add more short stories.");
        type(suggest, R.id.suggest_code_edit, "x");
        tap(suggest, R.id.suggest_button, "验证码不正确！");
        type(suggest, R.id.suggest_code_edit, HomeTest.text(suggest, R.id.suggest_code_text));
        tap(suggest, R.id.suggest_button, "提交成功！");
        List<String> kept = Stand.server.suggestions;
        // Without a login, the stored line starts with the anonymous sender name, then a tab, 14
        // digits, another tab and the text.
        assertTrue(kept.get(kept.size() - 1), kept.get(kept.size() - 1).matches("匿名\t\\d{14}\tPlease add more short stories\\."));

        // Storing a login makes the next piece of feedback carry that user name.
        UserActivity.saveLoginInfo(suggest, "erin", "pw");
        type(suggest, R.id.suggest_code_edit, HomeTest.text(suggest, R.id.suggest_code_text));
        tap(suggest, R.id.suggest_button, "提交成功！");
        assertTrue(kept.get(kept.size() - 1).startsWith("erin\t"));
    }
}
