/*
 * Shows a sheet for editing one day's record: whether a period is marked, with bleed and pain
 * ratings, and whether sex is marked, with a protection type. Values arrive through launch()
 * extras, are overridden by the saved-state bundle, and then live in the fields isBlood, hasSex,
 * bleed, dysmenorrhea and sexType. The switches, rating bars and radio buttons keep those fields
 * up to date. onOkClick packs the fields into the result intent. Each choice shows a small popup
 * placed above the control it describes, and the shared handler dismisses that popup after 800 ms.
 * loadState must run before initViews, because initViews reads the loaded fields.
 */
package com.elrevia.ppa.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevia.ppa.R;
import com.elrevia.ppa.ui.widget.switchbutton.SwitchButton;
import com.elrevia.ppa.utils.AppUtils;

public class ModifyBehaviorPage extends BaseActivity {
    /*****************参数键**********************************************/
    static final String K_DYSMENORRHEA = "dysmenorrhea";
    /**
     * The same keys are used for the launch intent, the result intent and the saved-state bundle.
     */
    static final String K_BLEED = "bleed";
    static final String K_CURRENT_DATE = "currentDate";
    static final String K_IS_BLOOD = "isBlood";
    static final String K_IS_SEX = "isSex";
    static final String K_SEX_TYPE = "sexType";

    /*****************性事隐私类型**********************************************/
    private final int sexTypeNone = 1;
    /**
     * These are constant variables, so they can serve as case labels in the switches below. A
     * sexType of 0 means nothing is selected, which is the state while hasSex is off.
     */
    private final int sexTypeCondom = 2;
    private final int sexTypeMedicine = 3;
    private final int sexTypeOutShot = 4;

    /*****************对象实例**********************************************/
    RelativeLayout rootLayout;
    View ratingLayout;// 评分布局
    RatingBar bleedRating; //经血量
    RatingBar painRating; //疼痛程度
    RadioGroup sexTypeGroup; // 性事隐私选择组
    RelativeLayout menstruationLayout; //经期
    RelativeLayout sexLayout;
    SwitchButton menstruationSwitch;
    SwitchButton sexSwitch;
    RadioButton noProtectionButton; // 未避孕
    RadioButton condomButton; //避孕套
    RadioButton medicineButton; //药物避孕
    RadioButton outShotButton; //体外避孕
    // 显示popup窗口
    PopupWindow toastPopup;
    /*****************成员变量**********************************************/
    boolean isBlood;//表示今天是否填写经期
    boolean hasSex;//检测今天是否有过性事
    int sexType = 0;//表示性事隐私
    /**
     * Starts at 2 and is reset to 2 whenever the period switch is turned on or off, so a new
     * period entry starts at the middle bleed level.
     */
    int bleed = 2;//标记出血量 日历上的
    int dysmenorrhea = 0;//标记疼痛
    long currentDate;//要标记的日期
    Handler handler = new Handler();

    /**
     * Lets a tap on an already filled pain star lower the rating. When the callback accepts an
     * ACTION_DOWN, the listener consumes the whole gesture. RatingBar then never sees it, and the
     * callback picks the new rating on ACTION_UP or ACTION_CANCEL.
     */
    class RatingTouchListener implements View.OnTouchListener {
        boolean pressed = false;
        RatingTouchCallback callback;

        public RatingTouchListener(RatingTouchCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //拦截第一个，处理0分的情况
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && callback.canPressPainStar(v, event)) {
                pressed = true;
                return true;
            }
            if ((MotionEvent.ACTION_UP == event.getAction())
                    || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                if (callback.onReleasePainStar(v, event)) {
                    pressed = false;
                    return true;
                }
                pressed = false;
            }
            // Returning pressed keeps consuming MOVE events after an intercepted DOWN. After a
            // DOWN that was not intercepted, pressed is false and RatingBar handles the gesture
            // itself.
            return pressed;
        }
    }

    interface RatingTouchCallback {
        boolean canPressPainStar(View v, MotionEvent event);

        boolean onReleasePainStar(View v, MotionEvent event);
    }

    /**
     * @param activity
     * @param dysmenorrhea 疼痛
     * @param bleed        经血
     * @param currentDate  当前日期
     * @param sexType      性事隐私
     * @param requestCode  请求码
     */
    public static void launch(Activity activity, int dysmenorrhea, int bleed, long currentDate, int sexType, int requestCode) {
        Intent it = new Intent(activity, ModifyBehaviorPage.class);
        it.putExtra(K_DYSMENORRHEA, dysmenorrhea);
        it.putExtra(K_BLEED, bleed);
        it.putExtra(K_CURRENT_DATE, currentDate);
        // The flags are derived from the values. For example, bleed 0 gives isBlood false, and
        // sexType 3 gives isSex true.
        it.putExtra(K_IS_BLOOD, bleed > 0);
        it.putExtra(K_IS_SEX, sexType > 0);
        it.putExtra(K_SEX_TYPE, sexType);
        activity.startActivityForResult(it, requestCode);
    }

    /*****************系统回调**********************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        slideBackEnabled = false;
        super.onCreate(savedInstanceState);
        // Gives a translucent dark backdrop behind the sheet. exitWithAnimation fades this same
        // decor view out.
        getWindow().getDecorView().setBackgroundColor(0x90000000);
        setContentView(R.layout.activity_modify_behavior_page);
        loadState(savedInstanceState);
        initViews();
    }

    private void loadState(Bundle sis) {
        //默认
        dysmenorrhea = getIntent().getIntExtra(K_DYSMENORRHEA, 0);
        bleed = getIntent().getIntExtra(K_BLEED, 2);
        currentDate = getIntent().getLongExtra(K_CURRENT_DATE, 0);
        isBlood = getIntent().getBooleanExtra(K_IS_BLOOD, false);
        hasSex = getIntent().getBooleanExtra(K_IS_SEX, false);
        sexType = getIntent().getIntExtra(K_SEX_TYPE, 0);
        //保存状态的
        if (null != sis) {
            // After recreation, every bundle value replaces the intent value, including
            // currentDate.
            dysmenorrhea = sis.getInt(K_DYSMENORRHEA, 0);
            bleed = sis.getInt(K_BLEED, 2);
            currentDate = sis.getLong(K_CURRENT_DATE, 0);
            isBlood = sis.getBoolean(K_IS_BLOOD, false);
            hasSex = sis.getBoolean(K_IS_SEX, false);
            sexType = sis.getInt(K_SEX_TYPE, 0);
        }
    }

    private void initViews() {
        rootLayout = findViewById(R.id.layout_root);
        ratingLayout = findViewById(R.id.layout_rating);
        bleedRating = findViewById(R.id.rating_bleed);
        painRating = findViewById(R.id.rating_dysmenorrhea);
        sexTypeGroup = findViewById(R.id.group_sex_type);
        menstruationLayout = findViewById(R.id.layout_menstruation);
        sexLayout = findViewById(R.id.layout_sex);
        menstruationSwitch = findViewById(R.id.cb_menstruation);
        sexSwitch = findViewById(R.id.cb_sex);
        noProtectionButton = findViewById(R.id.rb_no_protection);
        condomButton = findViewById(R.id.rb_candom);
        medicineButton = findViewById(R.id.rb_medicine);
        outShotButton = findViewById(R.id.rb_out);
        // Passing false applies the loaded state without flipping it. The switches are then
        // checked before their listeners are attached. If the order were reversed, setChecked
        // would fire a toggle and invert isBlood or hasSex.
        toggleMenstruation(false);
        toggleSex(false);
        if (isBlood) {
            menstruationSwitch.setChecked(true);
        }
        if (hasSex) {
            sexSwitch.setChecked(true);
        }
        menstruationSwitch.setAnimationDuration(300);
        sexSwitch.setAnimationDuration(300);
        menstruationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored and the field is simply flipped, so the field and the
                // switch must already agree when the listener is attached.
                toggleMenstruation(true);
            }
        });
        sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleSex(true);
            }
        });
        outShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio click records its type, checks the button explicitly and shows the
                // matching popup.
                sexType = sexTypeOutShot;
                outShotButton.setChecked(true);
                showSexTypeToast();
            }
        });
        medicineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexType = sexTypeMedicine;
                medicineButton.setChecked(true);
                showSexTypeToast();
            }
        });
        condomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexType = sexTypeCondom;
                condomButton.setChecked(true);
                showSexTypeToast();
            }
        });
        noProtectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexType = sexTypeNone;
                noProtectionButton.setChecked(true);
                showSexTypeToast();
            }
        });
        //点击灰色区域关闭
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithAnimation();
            }
        });
        //处理评分
        setupRatingListeners();
        // toggleSex ran before the radio listeners existed, so its callOnClick did nothing. This
        // checks the matching radio directly, without a popup. A sexType of 0 checks nothing.
        syncSexTypeChecked(sexType);
        playEnterAnimation();
    }

    private void playEnterAnimation() {
        //从底部滑入
        TranslateAnimation animation = new TranslateAnimation(0, 0, 1000, 0);
        animation.setDuration(500);
        rootLayout.startAnimation(animation);
    }

    private void exitWithAnimation() {
        // Slides the sheet down 1000 px and fades the whole window over 300 ms, linearly. finish()
        // runs when the animation ends or is cancelled.
        ObjectAnimator moveAni = ObjectAnimator.ofFloat(rootLayout, "translationY", 0, 1000);
        ObjectAnimator alphaAni = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(moveAni, alphaAni);
        set.start();

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void onOkClick(View view) {
        // The result is set before the exit animation, so finish() delivers it.
        setResultData();
        exitWithAnimation();
    }

    @Override
    public void onBackPressed() {
        exitWithAnimation();
    }

    @Override
    protected void onDestroy() {
        // Drops the popup and any pending 800 ms dismiss, so no runnable touches the popup after
        // the activity is gone.
        if (null != toastPopup && toastPopup.isShowing()) {
            toastPopup.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /*****************业务逻辑**********************************************/
    private void setResultData() {
        Intent it = new Intent();
        // A section that is switched off reports -1. For example, with isBlood false and hasSex
        // true with sexType 2, the extras are dysmenorrhea -1, bleed -1 and sexType 2.
        it.putExtra(K_DYSMENORRHEA, isBlood ? dysmenorrhea : -1);
        it.putExtra(K_BLEED, isBlood ? bleed : -1); // 标记出血量 日历上的
        it.putExtra(K_CURRENT_DATE, currentDate);
        it.putExtra(K_IS_BLOOD, isBlood);
        it.putExtra(K_IS_SEX, hasSex);
        it.putExtra(K_SEX_TYPE, hasSex ? sexType : -1);
        setResult(Activity.RESULT_OK, it);
    }

    //处理评分的回调
    private void setupRatingListeners() {
        //处理星星的触摸事件
        painRating.setOnTouchListener(new RatingTouchListener(new RatingTouchCallback() {
            @Override
            public boolean canPressPainStar(View v, MotionEvent event) {
                // The star width is getWidth() / getNumStars(), using integer division. The press
                // is accepted if x falls within the filled stars, checked up to four levels that
                // both dysmenorrhea and the bar's rating reach. Example: width 400 with 4 stars
                // gives 100 px per star. With a rating of 3, x = 250 passes the third check
                // because 250 < 300.
                if (dysmenorrhea >= 1 && (int) painRating.getRating() >= 1 && event.getX() < v.getWidth() / ((RatingBar) v).getNumStars()) {
                    return true;
                }
                if (dysmenorrhea >= 2 && (int) painRating.getRating() >= 2 && event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 2) {
                    return true;
                }
                if (dysmenorrhea >= 3 && (int) painRating.getRating() >= 3 && event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 3) {
                    return true;
                }
                if (dysmenorrhea >= 4 && (int) painRating.getRating() >= 4 && event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 4) {
                    return true;
                }

                return false;
            }

            @Override
            public boolean onReleasePainStar(View v, MotionEvent event) {
                // Releasing on filled star k sets the rating to k - 1, so tapping the first star
                // gives 0. Example: width 400, rating 3, x = 150 fails the first check, then 100 <
                // 150 < 200 sets the rating to 1. A release exactly on a boundary, such as x =
                // 100, or on an unfilled star matches no branch and returns false.
                if ((dysmenorrhea >= 1) && ((int) painRating.getRating() >= 1)) {
                    if (event.getX() < v.getWidth() / ((RatingBar) v).getNumStars()) {
                        painRating.setRating(0);
                        return true;
                    }
                }
                if ((dysmenorrhea >= 2) && ((int) painRating.getRating() >= 2)) {
                    if (event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 2) {
                        if (event.getX() > v.getWidth() / ((RatingBar) v).getNumStars()) {
                            painRating.setRating(1);
                            return true;
                        }
                    }
                }
                if ((dysmenorrhea >= 3) && ((int) painRating.getRating() >= 3)) {
                    if (event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 3) {
                        if (event.getX() > v.getWidth() / ((RatingBar) v).getNumStars() * 2) {
                            painRating.setRating(2);
                            return true;
                        }
                    }
                }
                if ((dysmenorrhea >= 4) && ((int) painRating.getRating() >= 4)) {
                    if (event.getX() < v.getWidth() / ((RatingBar) v).getNumStars() * 4) {
                        if (event.getX() > v.getWidth() / ((RatingBar) v).getNumStars() * 3) {
                            painRating.setRating(3);
                            return true;
                        }
                    }
                }
                return false;
            }
        }));
        //疼痛值
        painRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so programmatic setRating calls also update
                // dysmenorrhea here. A rating of 0 shows no popup.
                dysmenorrhea = (int) ratingBar.getRating();

                if (dysmenorrhea != 0) {
                    showPainToast();
                }

            }
        });
        //经血量1到4的监听
        bleedRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Works only while the ratings are shown. A rating of 0 is pushed back to 1, which
                // calls this listener again with 1, so bleed stays within 1 to 4.
                if (ratingLayout.getVisibility() != View.GONE) {
                    if (ratingBar.getRating() == 0) {
                        bleedRating.setRating(1);
                    } else {
                        bleed = (int) ratingBar.getRating();
                        showBleedToast();
                    }

                }
            }
        });

    }
    //显示 性事隐私 提示
    private void showSexTypeToast() {
        int width = AppUtils.getScreenWidth(activity);
        // The four radios are taken to share the screen width minus 40 dp of side margins equally.
        int itemW = (width - AppUtils.dp2px(activity, 40)) / 4;
        int toastW = 62;
        int x = 0;
        String text = null;
        int slotIndex = 0;
        // Unknown types, including 0, leave text null, and showToast then returns without showing
        // anything.
        switch (sexType) {
            case sexTypeOutShot: {
                slotIndex = 3;
                x = (int) outShotButton.getX();
                text = getResources().getString(R.string.sexual_out_shot);
                toastW = 50;
                break;
            }
            case sexTypeMedicine: {
                slotIndex = 2;
                x = (int) medicineButton.getX();
                text = getResources().getString(R.string.sexual_medicine);
                break;
            }
            case sexTypeCondom: {
                slotIndex = 1;
                x = (int) condomButton.getX();
                text = getResources().getString(R.string.sexual_condom);
                toastW = 50;
                break;
            }
            case sexTypeNone: {
                slotIndex = 0;
                x = (int) noProtectionButton.getX();
                text = getResources().getString(R.string.sexual_none);
                break;
            }
            default: {
                toastW = 0;
                break;
            }
        }
        // An x of 0 falls back to the computed slot start. Example at density 3 on a 1080 px
        // screen: itemW is (1080 - 120) / 4 = 240. For the condom slot this gives 1 * 240 + 60 =
        // 300, and a 50 dp popup (150 px) then adds (240 - 150) / 2 = 45, for x = 345.
        if (x == 0) {
            //20 表示左右两边的空白
            x = slotIndex * (itemW) + AppUtils.dp2px(activity, 20);
        }
        x = x + (itemW - AppUtils.dp2px(activity, toastW)) / 2;
        // The negative y offset lifts the popup 130 dp above the bottom edge of rootLayout, which
        // is the anchor for showAsDropDown.
        showToast(R.drawable.round_bg_toast_sexual, text, x, -AppUtils.dp2px(activity, 130));
    }

    //弹出经血量
    private void showBleedToast() {
        //得到经血量评分条的原点坐标
        int bleedX = (int) bleedRating.getX();
        //如果为0，默认右边对齐
        if (bleedX == 0) {
            // If the bar's x is 0, the bar is assumed to be right-aligned and 184 dp wide.
            int width = AppUtils.getScreenWidth(activity);
            bleedX = width - AppUtils.dp2px(activity, 184);
        }
        // The lift grows with the sex section's height, including the type group when it is
        // visible, plus 5 dp and 175 dp, so the popup stays above the bleed bar.
        int bleedToastY = 0;
        if (sexTypeGroup.getVisibility() == View.VISIBLE) {
            bleedToastY = sexTypeGroup.getHeight() + bleedToastY;
        }
        bleedToastY = bleedToastY + sexLayout.getHeight() + AppUtils.dp2px(activity, 5);
        bleedToastY = bleedToastY + AppUtils.dp2px(activity, 175);
        String text = null;
        if (bleed == 1) {
            text = "偏少";
        }
        if (bleed == 2) {
            text = "正常";
        }
        if (bleed == 3) {
            text = "偏多";
        }
        if (bleed == 4) {
            text = "极多";
        }
        //从1开始
        bleedX = bleedX + (bleed - 1) * AppUtils.dp2px(activity, 40);
        bleedX = bleedX + (AppUtils.dp2px(activity, 40) - AppUtils.dp2px(activity, 50)) / 2;
        showToast(R.drawable.round_bg_toast_bleed, text, bleedX, -bleedToastY);
    }

    //弹出疼痛
    private void showPainToast() {
        int painToastY = 0;
        if (sexTypeGroup.getVisibility() == View.VISIBLE) {
            painToastY = sexTypeGroup.getHeight() + painToastY;
        }
        // Uses the same stacking as the bleed popup, with 120 dp instead of 175 dp.
        painToastY = painToastY + sexLayout.getHeight() + AppUtils.dp2px(activity, 5);
        painToastY = painToastY + AppUtils.dp2px(activity, 120);
        String painContent = null;
        int painToastW = 0;
        if (dysmenorrhea == 1) {
            painContent = "基本不痛";
            painToastW = 74;
        }
        if (dysmenorrhea == 2) {
            painContent = "轻微";
            painToastW = 50;
        }
        if (dysmenorrhea == 3) {
            painContent = "很痛";
            painToastW = 50;
        }
        if (dysmenorrhea == 4) {
            painContent = "痛死了";
            painToastW = 62;
        }
        // Unlike the bleed popup, this uses the bar's measured star width. Example: width 400 with
        // 4 stars gives painWidth 100. With x 500 and dysmenorrhea 2, that is 600, and the 50 dp
        // popup at density 3 gives (100 - 150) / 2 = -25, for a final x of 575.
        int painWidth = painRating.getWidth() / painRating.getNumStars();
        int painX = (int) painRating.getX();
        painX = painX + ((dysmenorrhea - 1) * painWidth);
        // 居中
        painX = painX + (painWidth - AppUtils.dp2px(activity, painToastW)) / 2;
        showToast(R.drawable.round_bg_toast_pain, painContent, painX, -painToastY);
    }

    /**
     * 月经是否改变
     *
     * @param shouldToggle
     */
    private void toggleMenstruation(boolean shouldToggle) {
        // When shouldToggle is true, isBlood flips, and turning it on resets bleed to 2. The pain
        // level keeps its value, which is 0 if the period was just switched off.
        if (shouldToggle) {
            isBlood = !isBlood;
            if (isBlood) {
                bleed = 2;
            }
        }

        if (isBlood) {
            // These setRating calls fire the rating listeners, so dysmenorrhea and bleed are
            // re-read from the bars.
            bleedRating.setRating(bleed);
            painRating.setRating(dysmenorrhea);
            ratingLayout.setVisibility(View.VISIBLE);
        } else {
            // Turning the period off discards the ratings, so turning it back on starts from bleed
            // 2 and pain 0.
            ratingLayout.setVisibility(View.GONE);
            bleed = 2;
            dysmenorrhea = 0;
        }
    }

    private void toggleSex(boolean shouldToggle) {
        if (shouldToggle) {
            hasSex = !hasSex;
            // Turning sex on defaults to condom. A hasSex of true with sexType 0, which is
            // possible from a saved bundle, also falls back to condom.
            if (hasSex) {
                sexType = sexTypeCondom;
            }
        }
        if (hasSex) {
            if (sexType == 0) {
                sexType = sexTypeCondom;
            }
            sexTypeGroup.setVisibility(View.VISIBLE);

            // This simulates a radio click, so it checks the button and shows the popup, but only
            // once the click listeners are attached.
            selectSexType(sexType);


        } else {
            // Turning sex off clears the type and unchecks every radio.
            sexType = 0;
            sexTypeGroup.setVisibility(View.GONE);
            sexTypeGroup.clearCheck();
        }
    }

    private void selectSexType(int sexType) {

        switch (sexType) {
            case sexTypeOutShot:
                // callOnClick runs the attached OnClickListener, which sets the field, checks the
                // button and shows the popup. It does nothing if no listener is set yet.
                outShotButton.callOnClick();
                break;
            case sexTypeMedicine:
                medicineButton.callOnClick();
                break;
            case sexTypeCondom:
                condomButton.callOnClick();
                break;
            case sexTypeNone:
                noProtectionButton.callOnClick();
                break;
        }

    }

    private void syncSexTypeChecked(int sexType) {
        switch (sexType) {
            case sexTypeOutShot:
                outShotButton.setChecked(true);
                break;
            case sexTypeMedicine:
                medicineButton.setChecked(true);
                break;
            case sexTypeCondom:
                condomButton.setChecked(true);
                break;
            case sexTypeNone:
                noProtectionButton.setChecked(true);
                break;
        }
    }

    /*****************Activity生命周期**********************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves under the same keys loadState reads, so a recreated page restores the current
        // edits.
        super.onSaveInstanceState(outState);
        outState.putInt(K_DYSMENORRHEA, dysmenorrhea);
        outState.putInt(K_BLEED, bleed);
        outState.putLong(K_CURRENT_DATE, currentDate);
        outState.putBoolean(K_IS_BLOOD, isBlood);
        outState.putBoolean(K_IS_SEX, hasSex);
        outState.putInt(K_SEX_TYPE, sexType);
    }

    //显示 toast 内容 背景 偏移和y偏移
    private void showToast(int backgroundRes, String text, int offsetX, int offsetY) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Replacing a visible popup also cancels its pending dismiss, so the new popup gets a full
        // 800 ms.
        if (null != toastPopup && toastPopup.isShowing()) {
            toastPopup.dismiss();
            handler.removeCallbacksAndMessages(null);
        }
        View contentView = getLayoutInflater().inflate(R.layout.layout_toast, null, false);
        toastPopup = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        TextView tv = contentView.findViewById(R.id.tv_toast);
        tv.setText(text);
        contentView.setBackgroundResource(backgroundRes);
        // The constructor makes the popup focusable, and this turns focus off so the popup does
        // not take input from the sheet.
        toastPopup.setFocusable(false);
        toastPopup.showAsDropDown(rootLayout, offsetX, offsetY);
        toastPopup.setOutsideTouchable(true); // 设置PopupWindow外部可触摸
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reads the toastPopup field when it runs, so it dismisses whichever
                // popup is current at that moment.
                toastPopup.dismiss();
            }
        }, 800);

    }

}
