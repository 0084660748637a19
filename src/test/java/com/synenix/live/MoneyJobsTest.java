package com.synenix.live;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import static com.synenix.live.Host.find;
import static com.synenix.live.Host.page;
import static com.synenix.live.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The membership, noble, income and rewards jobs, each from its screen against the stand-in
 * server, as the seeded 1401 to 1407, whom no other test relies on. Orders stay unpaid; where a
 * test marks one paid it does so to show what the app does on "pay_success", or without it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoneyJobsTest {

    /** Home banner 我的特权 > 充值: the config's coin packs and pay ways; paying stops at the unpaid cashier page until pay_success. */
    @Test
    public void buyingCoinsStopsAtTheUnpaidOrderUntilPaySuccess() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1401");
        Host.idle(1500);
        clickBanner(main, 1);
        PrivilegeActivity privileges = host.follow(PrivilegeActivity.class, 3000, null);
        privileges.findViewById(R.id.lv_empty_view).performClick();
        MembershipActivity membership = host.follow(MembershipActivity.class, 3000, null);
        Host.idle(1500);
        int coins = Integer.parseInt(text(membership, R.id.tv_gold));
        membership.findViewById(R.id.btn_recharge).performClick();
        PayActivity pay = host.follow(PayActivity.class, 3000, null);
        String page = page(pay, R.id.wv_pay);
        assertTrue(page.contains("300金币") && page.contains("待支付"));
        pay.findViewById(R.id.header_img_btn_back).performClick();
        Host.idle(1000);
        assertEquals(String.valueOf(coins), text(membership, R.id.tv_gold));
        // The payment service's callback, which only a test may stand in for.
        assertTrue(StubServer.markOrderPaid(StubServer.lastOrderId(1401)));
        Host.idle(1500);
        assertEquals(String.valueOf(coins + 330), text(membership, R.id.tv_gold));
        assertTrue(text(membership, R.id.tv_recharge_history).contains("小周充值30元"));
    }

    /** Discovery's VIP button: the order that membership's recharge opens carries the button's source, 4. */
    @Test
    public void discoveryVipOrderCarriesItsSource() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1401");
        main.findViewById(R.id.rl_assist).performClick();
        Host.idle(500);
        main.findViewById(R.id.imgv_discovery_buy_vip).performClick();
        MembershipActivity membership = host.follow(MembershipActivity.class, 3000, null);
        Host.idle(1500);
        membership.findViewById(R.id.btn_recharge).performClick();
        PayActivity pay = host.follow(PayActivity.class, 3000, null);
        assertEquals("4", Uri.parse(pay.getIntent().getStringExtra("url")).getQueryParameter("order_from_type"));
    }

    /** A session without the first-gift block still hands out the other switches: membership lists the recharges. */
    @Test
    public void sessionWithoutFirstGiftStillShowsRechargeHistory() throws Exception {
        Host host = new Host();
        String before = StubServer.setSessionBlock("firstGift", "null");
        try {
            host.login("seed-device-1401");
            Host.idle(1500);
        } finally {
            StubServer.setSessionBlock("firstGift", before);
        }
        MembershipActivity membership = host.start(MembershipActivity.class, new Intent());
        Host.idle(1500);
        assertEquals(View.VISIBLE, membership.findViewById(R.id.tv_recharge_history).getVisibility());
    }

    /** Messages > 充值: the recharge dialog's pack and pay way open an order that stays unpaid. */
    @Test
    public void rechargeDialogOpensAnUnpaidOrder() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1401");
        main.findViewById(R.id.rl_mail).performClick();
        Host.idle(1500);
        main.findViewById(R.id.tv_mail_recharge).performClick();
        Host.idle(1500);
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) recharge.findViewById(R.id.tv_gold)).getText().toString().startsWith("金币余额："));
        recharge.findViewById(R.id.btn_recharge).performClick();
        PayActivity pay = host.follow(PayActivity.class, 3000, null);
        String page = page(pay, R.id.wv_pay);
        assertTrue(page.contains("100金币") && page.contains("待支付"));
    }

    /** The call bill after coins ran out offers 去充值, which opens the recharge screen. */
    @Test
    public void callBillOffersRechargeWhenCoinsRanOut() throws Exception {
        Host host = new Host();
        host.login("seed-device-1401");
        // As the call screens hand over the bill of a call that ended for want of coins.
        PaymentActivity bill = host.start(PaymentActivity.class, new Intent()
                .putExtra("nickName", "小雪").putExtra("callId", 7).putExtra("totalTime", 95)
                .putExtra("priceS", 60).putExtra("amountS", 120).putExtra("accountS", 0)
                .putExtra("desc", "余额不足，通话已结束"));
        assertEquals("01:35", text(bill, R.id.tv_pay_time));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_charge).performClick();
        assertNotNull(host.follow(MembershipActivity.class, 3000, null));
    }

    /** Mine > 成为贵族: the config's noble ranks; a rank's pay way opens the unpaid order; pay_success makes a noble. */
    @Test
    public void nobleRankStaysUnboughtUntilPaySuccess() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1402");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_buy_vip).performClick();
        NobleActivity noble = host.follow(NobleActivity.class, 3000, null);
        Host.idle(1500);
        assertEquals("成为贵族", text(noble, R.id.tv_header_title));
        ListView ranks = noble.findViewById(R.id.lv_noble_list);
        assertEquals(3, ranks.getCount());
        PayActivity pay = payForFirstRank(host, noble);
        assertTrue(page(pay, R.id.wv_pay).contains("月度贵族"));
        pay.findViewById(R.id.header_img_btn_back).performClick();
        noble.findViewById(R.id.header_img_btn_back).performClick();
        main.findViewById(R.id.rl_buy_vip).performClick();
        noble = host.follow(NobleActivity.class, 3000, null);
        Host.idle(1500);
        assertEquals("成为贵族", text(noble, R.id.tv_header_title));
        assertTrue(StubServer.markOrderPaid(StubServer.lastOrderId(1402)));
        Host.idle(1500);
        assertEquals("我的贵族", text(noble, R.id.tv_header_title));
    }

    /** 我的贵族 > 签到领话费: the completed sign-in streak (index/phone_fare) claims its fare (phone_fare_reward). */
    @Test
    public void nobleClaimsThePhoneFareOfACompletedStreak() throws Exception {
        NobleActivity noble = openNoble("seed-device-1405");
        noble.findViewById(R.id.ll_checkin).performClick();
        Host.idle(1000);
        Dialog checkIn = ShadowDialog.getLatestDialog();
        checkIn.findViewById(R.id.btn_checkin).performClick();
        Host.idle(1000);
        Dialog receive = ShadowDialog.getLatestDialog();
        ((EditText) receive.findViewById(R.id.et_phone)).setText("13800001405");
        ((EditText) receive.findViewById(R.id.et_confirm_phone)).setText("13800001405");
        receive.findViewById(R.id.btn_receive).performClick();
        Host.idle(1500);
        assertEquals("领取成功，话费将在1~2个工作日内到账", ShadowToast.getTextOfLatestToast());
        noble.findViewById(R.id.ll_checkin).performClick();
        Host.idle(1000);
        TextView button = ShadowDialog.getLatestDialog().findViewById(R.id.btn_checkin);
        assertEquals("话费已领取", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    /** The fare dialog checks the number was typed the same twice. */
    @Test
    public void phoneFareNeedsTheSameNumberTwice() throws Exception {
        NobleActivity noble = openNoble("seed-device-1405");
        noble.findViewById(R.id.ll_checkin).performClick();
        Host.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_checkin).performClick();
        Host.idle(1000);
        Dialog receive = ShadowDialog.getLatestDialog();
        ((EditText) receive.findViewById(R.id.et_phone)).setText("13800001405");
        ((EditText) receive.findViewById(R.id.et_confirm_phone)).setText("13800001406");
        receive.findViewById(R.id.btn_receive).performClick();
        assertEquals("号码输入不一致，请检查是否输入正确", ShadowToast.getTextOfLatestToast());
    }

    /** Mine > 提现: cash_draw takes the amount from the earnings; 提现记录 and 收益明细 show it. */
    @Test
    public void anchorWithdrawsAndSeesItInRecordsAndIncome() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1404");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_withdraw_money).performClick();
        WithdrawActivity withdraw = host.follow(WithdrawActivity.class, 3000, null);
        Host.idle(1500);
        double balance = Double.parseDouble(text(withdraw, R.id.tv_withdraw_balance).replace("元", ""));
        assertEquals("支付宝账户：13900001404", text(withdraw, R.id.tv_withdraw_user_account));
        ((EditText) withdraw.findViewById(R.id.et_withdraw_money)).setText("20");
        withdraw.findViewById(R.id.tv_withdraw_money).performClick();
        Host.idle(1500);
        assertEquals("提现成功，请注意查收", ShadowToast.getTextOfLatestToast());
        assertEquals((balance - 20) + "元", text(withdraw, R.id.tv_withdraw_balance));
        withdraw.findViewById(R.id.header_tv_confirm).performClick();
        WithdrawNotesActivity notes = host.follow(WithdrawNotesActivity.class, 3000, null);
        Host.idle(1500);
        assertTrue(Host.showsText(notes.getWindow().getDecorView(), "20元"));
        assertTrue(Host.showsText(notes.getWindow().getDecorView(), "已申请"));
        main.findViewById(R.id.rl_balance).performClick();
        IncomeActivity income = host.follow(IncomeActivity.class, 3000, null);
        Host.idle(1500);
        ListView rows = ((PullToRefreshListView) income.findViewById(R.id.ptr_account_list)).getRefreshableView();
        assertTrue(Host.showsText(rows, "-20.0元"));
        assertTrue(Host.showsText(rows, "+60.0元"));
        assertTrue(Host.showsText(rows, "视频通话"));
    }

    /** The stand-in turns down a withdrawal with no amount. */
    @Test
    public void withdrawingNothingIsTurnedDown() throws Exception {
        Host host = new Host();
        host.login("seed-device-1404");
        WithdrawActivity withdraw = host.start(WithdrawActivity.class, new Intent());
        Host.idle(1500);
        withdraw.findViewById(R.id.tv_withdraw_money).performClick();
        Host.idle(1500);
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
    }

    /** Mine > 提现 with no Alipay account: 绑定支付宝 with the picture captcha and the texted code, then on to 提现. */
    @Test
    public void anchorBindsAlipayBeforeWithdrawing() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1403");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_withdraw_money).performClick();
        BindAliActivity bind = host.follow(BindAliActivity.class, 3000, null);
        Host.idle(2000);
        ((EditText) bind.findViewById(R.id.et_bind_ali_code)).setText(StubServer.captchaCode(1403));
        bind.findViewById(R.id.btn_bind_ali_send).performClick();
        Host.idle(1500);
        ((EditText) bind.findViewById(R.id.et_bind_ali_account)).setText("13900001403");
        ((EditText) bind.findViewById(R.id.et_bind_ali_code_get)).setText(StubServer.smsCode("13900001403"));
        bind.findViewById(R.id.tv_bind_ali_bind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Host.idle(1500);
        Dialog bound = ShadowDialog.getLatestDialog();
        assertEquals("绑定成功", ((TextView) bound.findViewById(R.id.tv_single_msg_bottom)).getText().toString());
        bound.findViewById(R.id.tv_dialog_confirm).performClick();
        WithdrawActivity withdraw = host.follow(WithdrawActivity.class, 3000, null);
        assertEquals("支付宝账户：13900001403", text(withdraw, R.id.tv_withdraw_user_account));
    }

    /** Mine > 赚钱计划: the invitees' share (paycall/invite_list); 推广明细 lists each invitee. */
    @Test
    public void earnPlanShowsTheShareOfEachInvitee() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1404");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_earn_plan).performClick();
        EarnPlanActivity plan = host.follow(EarnPlanActivity.class, 3000, null);
        Host.idle(1500);
        // A fifth of what 大刘 (2000) and 阿光 (500) paid in, at 10 coins a yuan.
        assertEquals("50.0", text(plan, R.id.tv_sum));
        plan.findViewById(R.id.header_tv_confirm).performClick();
        ExtendDetailActivity detail = host.follow(ExtendDetailActivity.class, 3000, null);
        Host.idle(1000);
        View rows = detail.findViewById(R.id.ptr_extend_list);
        assertTrue(Host.showsText(rows, "大刘"));
        assertTrue(Host.showsText(rows, "阿光"));
    }

    /** Home banner 获得礼物: the plans and the gift senders; a refused plan is mended and sent again. */
    @Test
    public void anchorSendsARefusedThanksPlanAgain() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1403");
        Host.idle(1500);
        clickBanner(main, 2);
        ThanksActivity thanks = host.follow(ThanksActivity.class, 3000, null);
        Host.idle(1500);
        assertEquals("未通过", text(thanks, R.id.tv_2));
        assertEquals(3, ((PullToRefreshGridView) thanks.findViewById(R.id.gv)).getRefreshableView().getCount());
        thanks.findViewById(R.id.layout_2).performClick();
        ThanksSubActivity plan = host.follow(ThanksSubActivity.class, 3000, null);
        Host.idle(1500);
        assertEquals("方案被拒理由：\n图片不清晰", text(plan, R.id.tv_refuse_reason));
        ((EditText) plan.findViewById(R.id.et_content)).setText("晚安，谢谢你");
        plan.findViewById(R.id.tv_submit).performClick();
        Host.idle(1500);
        assertEquals("已重新提交", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertSame(thanks, host.follow(ThanksActivity.class, 3000, null));
        Host.idle(1500);
        assertEquals("审核中", text(thanks, R.id.tv_2));
    }

    /** A new plan needs a photo first. */
    @Test
    public void newThanksPlanNeedsAPhoto() throws Exception {
        Host host = new Host();
        host.login("seed-device-1403");
        ThanksActivity thanks = host.start(ThanksActivity.class, new Intent());
        thanks.findViewById(R.id.tv_add).performClick();
        ThanksSubActivity plan = host.follow(ThanksSubActivity.class, 3000, null);
        ((EditText) plan.findViewById(R.id.et_content)).setText("谢谢");
        plan.findViewById(R.id.tv_submit).performClick();
        assertEquals("至少需要添加一张相片", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A noble rank paid while the app is away from its connection, so no pay_success reaches it:
     * back on the main screen the VIP check finds the rank and congratulates; 活动相关 leads, on
     * leaving, to the sign-in calendar, where today is signed and last month's reward applies for
     * the phone bill.
     */
    @Test
    public void rankFoundByTheVipCheckLeadsToTheSignInCalendar() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1407");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_buy_vip).performClick();
        NobleActivity noble = host.follow(NobleActivity.class, 3000, null);
        Host.idle(1500);
        PayActivity pay = payForFirstRank(host, noble);
        assertTrue(page(pay, R.id.wv_pay).contains("待支付"));
        assertTrue(StubServer.markOrderPaid(StubServer.lastOrderId(1407), false));
        pay.findViewById(R.id.header_img_btn_back).performClick();
        assertSame(noble, host.follow(NobleActivity.class, 3000, null));
        noble.findViewById(R.id.header_img_btn_back).performClick();
        assertSame(main, host.follow(MainActivity.class, 3000, null));
        assertTrue(Host.waitFor(10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_about_acitvities) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_about_acitvities).performClick();
        ActivitiesActivity page = host.follow(ActivitiesActivity.class, 3000, null);
        page.findViewById(R.id.header_img_btn_back).performClick();
        assertTrue(Host.waitFor(10000, () -> page.getSupportFragmentManager().findFragmentByTag("SIGN") != null));
        Host.idle(300);
        View calendar = page.getSupportFragmentManager().findFragmentByTag("SIGN").getView();
        calendar.findViewById(R.id.tv_sign).performClick();
        assertTrue(Host.waitFor(10000, () -> "签到成功".equals(ShadowToast.getTextOfLatestToast())));
        calendar.findViewById(R.id.tv_sign).performClick();
        assertTrue(Host.waitFor(10000, () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("达标", ((TextView) calendar.findViewById(R.id.tv_last_month_status)).getText().toString());
        calendar.findViewById(R.id.tv_reward).performClick();
        assertTrue(Host.waitFor(10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_single_msg_bottom) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_single_msg_bottom)).getText().toString()
                .startsWith("您的请求已接受")));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the home banner of this index among those the server gave (the one in front and its neighbours). */
    static void clickBanner(MainActivity main, int index) {
        ViewGroup banners = main.findViewById(R.id.vp_ad);
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(banners.getChildAt(i).getTag())) {
                banners.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no banner " + index);
    }

    /** The first noble rank, to be paid by WeChat: the cashier page of its order. */
    private static PayActivity payForFirstRank(Host host, NobleActivity noble) {
        ((ListView) noble.findViewById(R.id.lv_noble_list)).getChildAt(0).findViewById(R.id.rl_noble_item).performClick();
        Host.idle(1500);
        // The PayWayView around the way's name.
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "微信支付").getParent().getParent()).performClick();
        return host.follow(PayActivity.class, 3000, null);
    }

    /** Mine > 我的贵族 of a noble. */
    private static NobleActivity openNoble(String deviceId) {
        Host host = new Host();
        MainActivity main = host.login(deviceId);
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.ll_identification).performClick();
        NobleActivity noble = host.follow(NobleActivity.class, 3000, null);
        Host.idle(1500);
        return noble;
    }
}
