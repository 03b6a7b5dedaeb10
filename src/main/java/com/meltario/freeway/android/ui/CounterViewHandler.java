/*
 * Drives the on-screen balance counter. It adds up the stored balance, locally earned bytes and
 * bytes being uploaded, scales the total to a unit, and lays the digits onto five integer and five
 * decimal digit views. bindViews must run first, on the UI thread, because it creates the posting
 * handler and looks up every view and setting the other methods use. After startListening, each
 * count tick either starts a CounterUpdateThread that accrues earnings and posts a refresh every
 * 3000 ms, or hides the counter and syncs earnings.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.RewardTracker;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.OnCountChangedListener;
import com.meltario.freeway.customviews.CounterTextView;
import com.meltario.smb.backgroundtask.CheckRunningProcessTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CounterViewHandler implements OnCountChangedListener {

    /**
     * Digit views made visible during the current redraw, each tagged with its digit; filled by
     * the two digit-visibility setters and emptied by flushDigits.
     */
    private List<CounterTextView> counterViews;

    /**
     * Created in bindViews on the calling thread; every balance refresh from a background thread
     * is posted through it.
     */
    private Handler uiHandler;

    private final int updateIntervalMs = 3000;

    private final int pollLimit = 3;

    private Activity activity;

    private CheckRunningProcessTimer backgroundTaskManager;

    private RewardTracker rewardTracker;

    private RelativeLayout counterContainer;

    private RelativeLayout counterTv0Container;

    private RelativeLayout counterTv1Container;

    private RelativeLayout counterTv2Container;

    private RelativeLayout counterTv3Container;

    private RelativeLayout counterTv4Container;

    private RelativeLayout counterTv5Container;

    private RelativeLayout counterTv6Container;

    private RelativeLayout counterTv7Container;

    private RelativeLayout counterTv8Container;

    private RelativeLayout counterTv9Container;

    private ClientConfig rateConfig;

    /**
     * counterTv0 to counterTv4 hold integer digits filled from the right, so counterTv4 always
     * shows the last digit; counterTv5 to counterTv9 hold decimals filled from the left.
     */
    private CounterTextView counterTv0;

    private CounterTextView counterTv1;

    private CounterTextView counterTv2;

    private CounterTextView counterTv3;

    private CounterTextView counterTv4;

    private CounterTextView counterTv5;

    private CounterTextView counterTv6;

    private CounterTextView counterTv7;

    private CounterTextView counterTv8;

    private CounterTextView counterTv9;

    private View dotView;

    private TextView unitText;

    /**
     * Unit label set by convertToUnit as a side effect and shown by showBalance, so the conversion
     * has to run before the label is applied.
     */
    private String counterText = "";

    /**
     * Milliseconds of ticks accumulated since the last accrual; raised and reset by
     * CounterUpdateThread and reset to 0 whenever the counter is off.
     */
    int elapsedMs;

    private AppSettings settings;

    /**
     * Only fetches services; views, the UI handler and settings stay null until bindViews runs.
     */
    public CounterViewHandler(Activity activity) {
        this.counterViews = Collections.synchronizedList(new ArrayList<CounterTextView>());
        this.backgroundTaskManager = ServiceLocator.get(CheckRunningProcessTimer.class);
        this.rewardTracker = ServiceLocator.get(RewardTracker.class);
        this.rateConfig = ServiceLocator.get(ClientConfig.class);
        this.elapsedMs = 0;
        this.activity = activity;
    }

    public void bindViews(View parentView) {
        // A Handler built with no arguments binds to the calling thread's Looper, so bindViews has
        // to be called on the UI thread for posted refreshes to touch views there.
        uiHandler = new Handler();
        settings = ServiceLocator.get(AppSettings.class);

        dotView = parentView.findViewById(R.id.dot);
        unitText = (TextView)parentView.findViewById(R.id.unit);
        unitText.setTypeface(FontProvider.unitTypeface);

        counterContainer = (RelativeLayout)parentView.findViewById(R.id.counter_container);
        counterTv0Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv0_container);
        counterTv1Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv1_container);
        counterTv2Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv2_container);
        counterTv3Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv3_container);
        counterTv4Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv4_container);
        counterTv5Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv5_container);
        counterTv6Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv6_container);
        counterTv7Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv7_container);
        counterTv8Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv8_container);
        counterTv9Container = (RelativeLayout)parentView.findViewById(R.id.counter_tv9_container);

        counterTv0 = (CounterTextView)parentView.findViewById(R.id.counter_tv0);
        counterTv1 = (CounterTextView)parentView.findViewById(R.id.counter_tv1);
        counterTv2 = (CounterTextView)parentView.findViewById(R.id.counter_tv2);
        counterTv3 = (CounterTextView)parentView.findViewById(R.id.counter_tv3);
        counterTv4 = (CounterTextView)parentView.findViewById(R.id.counter_tv4);

        counterTv5 = (CounterTextView)parentView.findViewById(R.id.counter_tv5);
        counterTv6 = (CounterTextView)parentView.findViewById(R.id.counter_tv6);
        counterTv7 = (CounterTextView)parentView.findViewById(R.id.counter_tv7);
        counterTv8 = (CounterTextView)parentView.findViewById(R.id.counter_tv8);
        counterTv9 = (CounterTextView)parentView.findViewById(R.id.counter_tv9);

        // The counter is displayed only when rewards are enabled and showCounter ends false, which
        // happens when the app is force-eligible, when no eligibility logic type is available, or
        // when WWAN has been detected at least once. For example, not force-eligible, logic
        // available and no WWAN yet leaves showCounter true and hides the counter.
        boolean isAppEnabled = this.settings.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true);
        boolean isAppForceEligible = this.settings.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, true);
        boolean showCounter = !isAppForceEligible;
        if (showCounter) {
            if (this.settings.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                showCounter = !this.settings.getBoolean(AppSettings.ConfigKey.ATLEAST_ONCE_DETECTED_WWAN, true);
            } else {
                showCounter = false;
            }
        }

        double runningCounterRateInBytePerDay = this.getRunningCounterRate();
        // Draws the counter once at bind time so it is correct before the first tick arrives.
        updateBalanceView(isAppEnabled && !showCounter, runningCounterRateInBytePerDay);
    }

    /**
     * Registers for count ticks; bindViews must have run already, since onCountChanged reads
     * settings and counterContainer.
     */
    public void startListening() {
        backgroundTaskManager.setProgressListener(this);
    }

    @Override
    public void onCountChanged(final int step) {
        // Same eligibility test as bindViews, evaluated again on every tick so setting changes
        // take effect without rebinding.
        boolean isAppEnabled = this.settings.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true);
        boolean isAppForceEligible = this.settings.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, true);
        boolean showCounter = !isAppForceEligible;
        if (showCounter) {
            if (this.settings.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                showCounter = !this.settings.getBoolean(AppSettings.ConfigKey.ATLEAST_ONCE_DETECTED_WWAN, true);
            } else {
                showCounter = false;
            }
        }
        if (isAppEnabled && !showCounter) {
            // Accrual runs on a new thread per tick, and its refresh comes back to the UI thread
            // through postBalanceUpdate.
            Thread updateBalanceThread = new CounterUpdateThread(this, step);
            updateBalanceThread.start();
        } else {
            // While the counter is off, elapsed time is discarded so nothing carries over, the
            // view is hidden only if it is not already gone, and any earned balance of at least 1
            // byte is synced through the reward tracker.
            elapsedMs = 0;
            if (counterContainer.getVisibility() != View.GONE) {
                postBalanceUpdate(false, -1);
            }
            long earnedBytes = this.settings.getLong(AppSettings.ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
            if (earnedBytes >= 1) {
                rewardTracker.syncEarnedBalance();
            }
        }
    }

    /**
     * Reads the running rate from the client config; an empty value or one that does not parse as
     * a double gives 0, which CounterUpdateThread treats as no accrual.
     */
    final double getRunningCounterRate() {
        double runningCounterRateInBytePerDay = 0;
        String runningRate = rateConfig.getValue(ClientConfig.ConfigKey.runningCounterRate);
        if (!TextUtils.isEmpty(runningRate)) {
            try {
                runningCounterRateInBytePerDay = Double.parseDouble(runningRate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return runningCounterRateInBytePerDay;
    }

    /**
     * Multiplies the rate by 1048576 for bytes per day, divides by 86400 with integer truncation
     * for bytes per second, and multiplies by whole elapsed seconds before adding the result to
     * the stored earned balance. For a rate of 10 and 3000 ms: 10485760 bytes per day, 121 per
     * second, 3 seconds, so 363 bytes are added. A rate under 86400 bytes per day adds nothing,
     * and under 1000 ms counts as 0 seconds.
     */
    void addEarnedBytes(double runningCounterRateInMBPerDay, long elapsedTimeMs) {
        int elapsedTimeSec = (int)(elapsedTimeMs / 1000);
        long runningCounterRateInBytePerDay = (long)(1048576.0 * runningCounterRateInMBPerDay);
        Logger.log("CounterViewHandler", "runningCounterRateInBytePerDay: " + runningCounterRateInBytePerDay);
        long runningCounterRateInByteForOneSecond = runningCounterRateInBytePerDay / 86400L;
        Logger.log("CounterViewHandler", "runningCounterRateInByteForOneSecond: " + runningCounterRateInByteForOneSecond);
        long earnAmountForIntervalInByte = runningCounterRateInByteForOneSecond * elapsedTimeSec;
        Logger.log("CounterViewHandler", "earnAmountForIntervalInByte: " + earnAmountForIntervalInByte);
        long earnedCounterBalanceInBytes = this.settings.getLong(AppSettings.ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
        long updatedearnedCounterBalanceInBytes = earnAmountForIntervalInByte + earnedCounterBalanceInBytes;
        this.settings.putLong(AppSettings.ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, updatedearnedCounterBalanceInBytes,
                true);
    }

    /**
     * Hands the refresh to the UI thread; the values are captured in a BalanceUpdateTask so later
     * ticks cannot change them. Needs the uiHandler from bindViews.
     */
    void postBalanceUpdate(final boolean isAppEnabled, final double runningCounterRateInBytePerDay) {
        uiHandler.post(new BalanceUpdateTask(this, isAppEnabled, runningCounterRateInBytePerDay));
    }

    /**
     * The total is the stored balance converted by Utils.toMegabyteCount from the data rate and
     * balance strings, plus locally earned bytes, plus bytes whose upload is in progress. The
     * counter appears when either the rate or the total is positive, so a zero balance still shows
     * while a rate runs; otherwise, or when disabled, the container is gone.
     */
    void updateBalanceView(boolean isAppEnabled, double runningCounterRateInBytePerDay) {
        if (isAppEnabled) {
            String serverDataRate = this.settings.getString(AppSettings.ConfigKey.DATA_RATE, true);
            String userBalance = this.settings.getString(AppSettings.ConfigKey.BALANCE, true);
            long userBalanceInBytes = Utils.toMegabyteCount(serverDataRate, userBalance);
            Logger.log("CounterViewHandler", "Current balance In Byte: " + userBalanceInBytes);
            long earnedCounterBalanceInByte = this.settings.getLong(AppSettings.ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
            Logger.log("CounterViewHandler", "earnedCounterBalanceInByte: " + earnedCounterBalanceInByte);
            long earnedBytesInProcess = this.settings.getLong(AppSettings.ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true);
            long totalBalanceInBytes = userBalanceInBytes + earnedCounterBalanceInByte + earnedBytesInProcess;
            Logger.log("CounterViewHandler", "totalBalanceInBytes: " + totalBalanceInBytes);
            if (runningCounterRateInBytePerDay > 0 || totalBalanceInBytes > 0) {
                counterContainer.setVisibility(View.VISIBLE);
                showBalance(totalBalanceInBytes, runningCounterRateInBytePerDay);
            } else {
                counterContainer.setVisibility(View.GONE);
            }
        } else {
            counterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Scales the balance, formats it and splits at the decimal point into integer and decimal
     * digit strings; how many decimals show depends on whether a rate is running and on the
     * decimalSupport config value.
     */
    private void showBalance(long balanceInBytes, double runningCounterRateInBytePerDay) {
        double balanceInUnit = convertToUnit(balanceInBytes);
        String totalBalanceInString = Utils.formatNumberWithDigits(8, 8, false, balanceInUnit);
        Logger.log("CounterViewHandler", "totalBalanceInString: " + totalBalanceInString);
        String[] totalBalanceSpliter = totalBalanceInString.split("\\.");
        if (totalBalanceSpliter != null && totalBalanceSpliter.length > 0) {
            String integerDigits = totalBalanceSpliter[0];
            String decimalDigits = "";
            if (totalBalanceSpliter.length > 1) {
                decimalDigits = totalBalanceSpliter[1];
            }
            int intDigitsLength = integerDigits.length();
            int decimalDigitsLength = decimalDigits.length();

            // Only five integer digit views exist, so a longer integer part keeps its last five
            // digits; for example 123456 becomes 23456.
            if (intDigitsLength > 5) {
                int positionForIntegerString = intDigitsLength - 5;
                integerDigits = integerDigits.substring(positionForIntegerString);
                intDigitsLength = integerDigits.length();
            }

            // The decimal count stays 0 when decimalSupport is empty or not an integer.
            int totalDecimalDigits = 0;
            String decimalSupport = rateConfig.getValue(ClientConfig.ConfigKey.decimalSupport);
            if (!TextUtils.isEmpty(decimalSupport)) {
                try {
                    totalDecimalDigits = Integer.parseInt(decimalSupport);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // With no running rate, at most two decimals show whatever the config says; with a
            // rate, the config count is used but capped at 5 and at the digits available. For
            // example config 3 with decimals 12345678 shows 123, and config 7 with decimals 12
            // shows 12.
            if (runningCounterRateInBytePerDay <= 0) {
                if (decimalDigitsLength > 2) {
                    decimalDigits = decimalDigits.substring(0, 2);
                    totalDecimalDigits = 2;
                } else {
                    totalDecimalDigits = decimalDigitsLength;
                }
            } else {
                if (totalDecimalDigits > 5) {
                    if (decimalDigitsLength > 5) {
                        decimalDigits = decimalDigits.substring(0, 5);
                        totalDecimalDigits = 5;
                    } else {
                        totalDecimalDigits = decimalDigitsLength;
                    }
                } else {
                    if (decimalDigitsLength > totalDecimalDigits) {
                        decimalDigits = decimalDigits.substring(0, totalDecimalDigits);
                    } else {
                        totalDecimalDigits = decimalDigitsLength;
                    }
                }
            }

            // Both calls only stage views and tags; the digits change on screen in flushDigits.
            showIntegerDigits(intDigitsLength, integerDigits);
            showDecimalDigits(totalDecimalDigits, decimalDigits);

            unitText.setText(counterText);

            flushDigits();
        }
    }

    /**
     * Applies each staged view's tag as an integer digit, skipping null tags and logging tags that
     * do not parse, then empties the list so the next redraw starts fresh. Views hidden in this
     * redraw were never staged, so their digits stay as they were.
     */
    private void flushDigits() {
        int arraySize = counterViews.size();
        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                Object digit = counterViews.get(i).getTag();
                if (digit != null) {
                    try {
                        counterViews.get(i).setDigit(Integer.parseInt(digit.toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            counterViews.clear();
        }
    }

    /**
     * Fills counterTv5 onward from the left with the first totalDigits characters and hides the
     * rest; a count of 0 hides the dot too. A count of 5 falls to the default branch, which reads
     * five characters from decimalDigits.
     */
    private void showDecimalDigits(int totalDigits, String decimalDigits) {
        switch (totalDigits) {
            case 0:
                dotView.setVisibility(View.GONE);
                setDecimalDigitVisible(false, counterTv5, counterTv5Container, null);
                setDecimalDigitVisible(false, counterTv6, counterTv6Container, null);
                setDecimalDigitVisible(false, counterTv7, counterTv7Container, null);
                setDecimalDigitVisible(false, counterTv8, counterTv8Container, null);
                setDecimalDigitVisible(false, counterTv9, counterTv9Container, null);
                break;

            case 1:
                dotView.setVisibility(View.VISIBLE);
                setDecimalDigitVisible(true, counterTv5, counterTv5Container, String.valueOf(decimalDigits.charAt(0)));
                setDecimalDigitVisible(false, counterTv6, counterTv6Container, null);
                setDecimalDigitVisible(false, counterTv7, counterTv7Container, null);
                setDecimalDigitVisible(false, counterTv8, counterTv8Container, null);
                setDecimalDigitVisible(false, counterTv9, counterTv9Container, null);
                break;

            case 2:
                dotView.setVisibility(View.VISIBLE);
                setDecimalDigitVisible(true, counterTv5, counterTv5Container, String.valueOf(decimalDigits.charAt(0)));
                setDecimalDigitVisible(true, counterTv6, counterTv6Container, String.valueOf(decimalDigits.charAt(1)));
                setDecimalDigitVisible(false, counterTv7, counterTv7Container, null);
                setDecimalDigitVisible(false, counterTv8, counterTv8Container, null);
                setDecimalDigitVisible(false, counterTv9, counterTv9Container, null);
                break;

            case 3:
                dotView.setVisibility(View.VISIBLE);
                setDecimalDigitVisible(true, counterTv5, counterTv5Container, String.valueOf(decimalDigits.charAt(0)));
                setDecimalDigitVisible(true, counterTv6, counterTv6Container, String.valueOf(decimalDigits.charAt(1)));
                setDecimalDigitVisible(true, counterTv7, counterTv7Container, String.valueOf(decimalDigits.charAt(2)));
                setDecimalDigitVisible(false, counterTv8, counterTv8Container, null);
                setDecimalDigitVisible(false, counterTv9, counterTv9Container, null);
                break;

            case 4:
                dotView.setVisibility(View.VISIBLE);
                setDecimalDigitVisible(true, counterTv5, counterTv5Container, String.valueOf(decimalDigits.charAt(0)));
                setDecimalDigitVisible(true, counterTv6, counterTv6Container, String.valueOf(decimalDigits.charAt(1)));
                setDecimalDigitVisible(true, counterTv7, counterTv7Container, String.valueOf(decimalDigits.charAt(2)));
                setDecimalDigitVisible(true, counterTv8, counterTv8Container, String.valueOf(decimalDigits.charAt(3)));
                setDecimalDigitVisible(false, counterTv9, counterTv9Container, null);
                break;

            default:
                dotView.setVisibility(View.VISIBLE);
                setDecimalDigitVisible(true, counterTv5, counterTv5Container, String.valueOf(decimalDigits.charAt(0)));
                setDecimalDigitVisible(true, counterTv6, counterTv6Container, String.valueOf(decimalDigits.charAt(1)));
                setDecimalDigitVisible(true, counterTv7, counterTv7Container, String.valueOf(decimalDigits.charAt(2)));
                setDecimalDigitVisible(true, counterTv8, counterTv8Container, String.valueOf(decimalDigits.charAt(3)));
                setDecimalDigitVisible(true, counterTv9, counterTv9Container, String.valueOf(decimalDigits.charAt(4)));
                break;
        }
    }

    /**
     * Shows or hides the container and, when shown, queues the view for flushDigits with its digit
     * as the tag.
     */
    private void setDecimalDigitVisible(boolean visible, final CounterTextView view, RelativeLayout container,
            String digit) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            counterViews.add(view);
            view.setTag(digit);
        }
    }

    /**
     * Right-aligns the integer digits so counterTv4 always holds the last one; for 42, counterTv3
     * gets 4, counterTv4 gets 2 and the three left slots are hidden. An empty integer part still
     * shows a single 0.
     */
    private void showIntegerDigits(int totalDigits, String integerDigits) {
        switch (totalDigits) {
            case 0:
                setIntegerDigitVisible(false, counterTv0, counterTv0Container, null);
                setIntegerDigitVisible(false, counterTv1, counterTv1Container, null);
                setIntegerDigitVisible(false, counterTv2, counterTv2Container, null);
                setIntegerDigitVisible(false, counterTv3, counterTv3Container, null);
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, "0");
                break;
            case 1:
                setIntegerDigitVisible(false, counterTv0, counterTv0Container, null);
                setIntegerDigitVisible(false, counterTv1, counterTv1Container, null);
                setIntegerDigitVisible(false, counterTv2, counterTv2Container, null);
                setIntegerDigitVisible(false, counterTv3, counterTv3Container, null);
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, String.valueOf(integerDigits.charAt(0)));
                break;

            case 2:
                setIntegerDigitVisible(false, counterTv0, counterTv0Container, null);
                setIntegerDigitVisible(false, counterTv1, counterTv1Container, null);
                setIntegerDigitVisible(false, counterTv2, counterTv2Container, null);
                setIntegerDigitVisible(true, counterTv3, counterTv3Container, String.valueOf(integerDigits.charAt(0)));
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, String.valueOf(integerDigits.charAt(1)));
                break;

            case 3:
                setIntegerDigitVisible(false, counterTv0, counterTv0Container, null);
                setIntegerDigitVisible(false, counterTv1, counterTv1Container, null);
                setIntegerDigitVisible(true, counterTv2, counterTv2Container, String.valueOf(integerDigits.charAt(0)));
                setIntegerDigitVisible(true, counterTv3, counterTv3Container, String.valueOf(integerDigits.charAt(1)));
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, String.valueOf(integerDigits.charAt(2)));
                break;

            case 4:
                setIntegerDigitVisible(false, counterTv0, counterTv0Container, null);
                setIntegerDigitVisible(true, counterTv1, counterTv1Container, String.valueOf(integerDigits.charAt(0)));
                setIntegerDigitVisible(true, counterTv2, counterTv2Container, String.valueOf(integerDigits.charAt(1)));
                setIntegerDigitVisible(true, counterTv3, counterTv3Container, String.valueOf(integerDigits.charAt(2)));
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, String.valueOf(integerDigits.charAt(3)));
                break;

            default:
                setIntegerDigitVisible(true, counterTv0, counterTv0Container, String.valueOf(integerDigits.charAt(0)));
                setIntegerDigitVisible(true, counterTv1, counterTv1Container, String.valueOf(integerDigits.charAt(1)));
                setIntegerDigitVisible(true, counterTv2, counterTv2Container, String.valueOf(integerDigits.charAt(2)));
                setIntegerDigitVisible(true, counterTv3, counterTv3Container, String.valueOf(integerDigits.charAt(3)));
                setIntegerDigitVisible(true, counterTv4, counterTv4Container, String.valueOf(integerDigits.charAt(4)));
                break;
        }
    }

    /**
     * Same staging as setDecimalDigitVisible, used for the integer slots.
     */
    private void setIntegerDigitVisible(boolean visible, final CounterTextView view, RelativeLayout container,
            String digit) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            counterViews.add(view);
            view.setTag(digit);
        }
    }

    /**
     * In the MB range, 2147483648 bytes divided by 1048576 gives 2048.0 with the MB string as
     * label. Everything else goes to ByteScale.scale, whose value string is parsed back to a
     * double and whose unit becomes the label. Either way counterText is set as a side effect for
     * showBalance.
     */
    private double convertToUnit(long balanceInBytes) {
        double newBalance;

        // Balances from 1 GB up to the upper limit are shown in MB
        if (balanceInBytes >= 1073741824L && balanceInBytes <= 104856551424L) {
            newBalance = (double)balanceInBytes / 1048576.0;
            counterText = Utils.getStringResource(R.string.mb);
        } else {
            ByteScale.FormattedNumber formattedNumber = ByteScale.scale(balanceInBytes, null, false, false,
                    CaseFormatter.CaseMode.NO_FORMATTING, 5, false);
            newBalance = Double.parseDouble(formattedNumber.getValue());
            counterText = ByteScale.unitLabel(formattedNumber.getUnit(), false, CaseFormatter.CaseMode.NO_FORMATTING);
        }
        return newBalance;
    }
}
