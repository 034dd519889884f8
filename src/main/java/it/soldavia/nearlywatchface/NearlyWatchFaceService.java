/*
 * A Wear OS canvas watch face that draws the current time as approximate words built from
 * localized string resources, and switches to the exact time and date when tapped. The service
 * hands out Engine instances, and each Engine owns a Calendar, the paints, a tap flag and a
 * Handler. While the face is visible and interactive, the Handler redraws about once a second;
 * otherwise redraws come from the framework's time ticks. A time zone receiver is registered only
 * while the face is visible. onDraw picks hour names and singular or plural wording from the hour,
 * chooses a format string by minute range, and draws up to four centered lines.
 */
package it.soldavia.nearlywatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NearlyWatchFaceService extends CanvasWatchFaceService {

    /**
     * Shared by createTextPaint, so every text paint this engine creates uses the same sans-serif
     * face.
     */
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Update rate in milliseconds for interactive mode. We update once a second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine() {
        // Each call builds a fresh Engine, and the framework then drives its lifecycle callbacks.
        return new Engine();
    }

    /**
     * Holds its Engine only through a WeakReference, so queued or delayed messages do not keep the
     * engine strongly reachable.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<NearlyWatchFaceService.Engine> mWeakReference;

        public EngineHandler(NearlyWatchFaceService.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the engine has been collected, get() returns null and the message is dropped.
            NearlyWatchFaceService.Engine engine = mWeakReference.get();
            if (engine != null) {
                // Only MSG_UPDATE_TIME is acted on, and any other message id is ignored.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Tracks registration so that register and unregister each run at most once per cycle,
         * because unregistering a receiver that is not registered throws IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        Paint mBackgroundPaint;
        Paint mTextPaint;
        /**
         * Last known ambient state, compared in onAmbientModeChanged so that repeated
         * notifications with the same state change nothing.
         */
        boolean mAmbient;
        boolean mLowBitAmbient;
        Calendar mCalendar;
        float mXOffset;
        /**
         * Baseline of the first text line, and later lines are drawn at fixed pixel steps below
         * it.
         */
        float mYOffset;

        Toast time;

        /**
         * Locale captured once in onCreate; onDraw only checks whether its language is German to
         * pick the half-past wording, so later locale changes are not seen here.
         */
        Locale current;
        /**
         * Replaces the JVM default locale and the given context's resource configuration, so later
         * getString calls on those resources resolve in that language; the current field is not
         * updated by this method.
         */
        public void setLocale(Context context, String language) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        /**
         * On a time zone change, moves the shared calendar to the new default zone and requests a
         * redraw so the text matches local time.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The face draws its own time, so the system UI clock is hidden, and tap events must
            // be accepted for onTapCommand to receive TAP_TYPE_TAP.
            setWatchFaceStyle(new WatchFaceStyle.Builder(NearlyWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            Resources resources = NearlyWatchFaceService.this.getResources();
            mYOffset = resources.getDimension(R.dimen.digital_y_offset);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(resources.getColor(R.color.background));

            mTextPaint = new Paint();
            // Sets color, typeface and anti-aliasing only, and the text size is applied later in
            // onApplyWindowInsets.
            mTextPaint = createTextPaint(resources.getColor(R.color.digital_text));

            // Starts in the default time zone, and onDraw resets its time on every frame.
            mCalendar = Calendar.getInstance();

            current = getResources().getConfiguration().locale;
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler stops triggering redraws after the engine is
            // gone.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        private Paint createTextPaint(int textColor) {
            Paint paint = new Paint();
            paint.setColor(textColor);
            paint.setTypeface(NORMAL_TYPEFACE);
            paint.setAntiAlias(true);
            return paint;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // The receiver is kept only while visible; time zone changes missed while hidden
                // are caught by the reset that follows.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        private void registerReceiver() {
            // Makes repeated visible notifications harmless, because the receiver is registered
            // only once.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            // Listens for time zone changes only, and minute updates arrive through onTimeTick.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            NearlyWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            NearlyWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Load resources that have alternate values for round watches.
            Resources resources = NearlyWatchFaceService.this.getResources();
            // Round screens get their own x offset and text size resources, and square screens use
            // the plain variants.
            boolean isRound = insets.isRound();
            mXOffset = resources.getDimension(isRound
                    ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
            float textSize = resources.getDimension(isRound
                    ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);

            mTextPaint.setTextSize(textSize);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Devices that do not report the property are treated as full-color in ambient mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Repaints only on a real change, but the tap flag and the timer below are updated on
            // every call.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                    // On low-bit ambient screens anti-aliasing is turned off while ambient and
                    // turned back on when interactive.
                    mTextPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }
            // Every ambient transition returns the face to the approximate text, even if the user
            // had tapped to see the exact time.
            tapped = false;
            // Whether the timer should be running depends on whether we're in ambient mode (as well
            // as whether we're visible), so we may need to start or stop the timer.
            updateTimer();
        }
        /**
         * True while the exact time and date are shown; toggled by taps and cleared on ambient
         * changes.
         */
        boolean tapped = false;
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case TAP_TYPE_TOUCH:
                    break;
                case TAP_TYPE_TOUCH_CANCEL:
                    // The user has started a different gesture or otherwise cancelled the tap.
                    break;
                case TAP_TYPE_TAP:
                    // A tap toggles between the approximate text and the exact time and date.
                    tapped = !tapped;
                    break;
                default:
                    break;
            }
            // Redraws for every tap type, including touches and cancels that leave the flag
            // unchanged.
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Draw the background.
            if (isInAmbientMode()) {
                // Ambient mode uses plain black instead of the background color resource.
                canvas.drawColor(Color.BLACK);
            } else {
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);
            }

            // One timestamp feeds both the hour and the minute, so they always come from the same
            // instant.
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);

            String text = "";

            // HOUR_OF_DAY is in the range 0–23, and MINUTE in the range 0–59.
            int ora = mCalendar.get(Calendar.HOUR_OF_DAY);
            int min = mCalendar.get(Calendar.MINUTE);

            String approxOra = "";
            String approxOrap = "";

            // Folds the 24-hour value onto twelve names, except that 0 and 12 keep their own
            // strings; for example, 15 maps to the same string as 3.
            switch (ora){
                case 0:
                    approxOra = getResources().getString(R.string.zero);
                    break;
                case 12:
                    approxOra = getResources().getString(R.string.dodici);
                    break;
                case 1:
                case 13:
                    approxOra = getResources().getString(R.string.uno);
                    break;
                case 2:
                case 14:
                    approxOra = getResources().getString(R.string.due);
                    break;
                case 3:
                case 15:
                    approxOra = getResources().getString(R.string.tre);
                    break;
                case 4:
                case 16:
                    approxOra = getResources().getString(R.string.quattro);
                    break;
                case 5:
                case 17:
                    approxOra = getResources().getString(R.string.cinque);
                    break;
                case 6:
                case 18:
                    approxOra = getResources().getString(R.string.sei);
                    break;
                case 7:
                case 19:
                    approxOra = getResources().getString(R.string.sette);
                    break;
                case 8:
                case 20:
                    approxOra = getResources().getString(R.string.otto);
                    break;
                case 9:
                case 21:
                    approxOra = getResources().getString(R.string.nove);
                    break;
                case 10:
                case 22:
                    approxOra = getResources().getString(R.string.dieci);
                    break;
                case 11:
                case 23:
                    approxOra = getResources().getString(R.string.undici);
                    break;
            }
            // Name of the following hour, used from half past on.
            switch (ora) {
                case 0:
                case 12:
                    approxOrap = getResources().getString(R.string.uno);
                    break;
                case 1:
                case 13:
                    approxOrap = getResources().getString(R.string.due);
                    break;
                case 2:
                case 14:
                    approxOrap = getResources().getString(R.string.tre);
                    break;
                case 3:
                case 15:
                    approxOrap = getResources().getString(R.string.quattro);
                    break;
                case 4:
                case 16:
                    approxOrap = getResources().getString(R.string.cinque);
                    break;
                case 5:
                case 17:
                    approxOrap = getResources().getString(R.string.sei);
                    break;
                case 6:
                case 18:
                    approxOrap = getResources().getString(R.string.sette);
                    break;
                case 7:
                case 19:
                    approxOrap = getResources().getString(R.string.otto);
                    break;
                case 8:
                case 20:
                    approxOrap = getResources().getString(R.string.nove);
                    break;
                case 9:
                case 21:
                    approxOrap = getResources().getString(R.string.dieci);
                    break;
                case 10:
                case 22:
                    approxOrap = getResources().getString(R.string.undici);
                    break;
                case 11:
                    approxOrap = getResources().getString(R.string.dodici);
                    break;
                // Wraps past midnight, so at 23 the following hour uses the string for hour 0.
                case 23:
                    approxOrap = getResources().getString(R.string.zero);
                    break;
            }

            // Both are filled from the hour the text will name, which is the current hour or the
            // next one depending on the minute.
            String articolo;
            String verbo;
            // The singular verb and article go with the hour the text names when that hour is
            // singular in Italian: 0 (midnight), 1, 12 (noon) or 13.
            int named = (min > 35 || (min == 30 && "de".equals(current.getLanguage()))) ? (ora + 1) % 24 : ora;
            // For example, 11:50 names hour 12 and 0:45 names hour 1, so both take verbo1 and
            // articolo1, while 14:20 names 14 and takes verbo2 and articolo2.
            if( (named == 12) || (named == 1) || (named == 13) || (named == 0) ){
                verbo = getResources().getString(R.string.verbo1);
                articolo = getResources().getString(R.string.articolo1);
            } else {
                verbo = getResources().getString(R.string.verbo2);
                articolo = getResources().getString(R.string.articolo2);
            }

            // The exact marks 0, 10, 15, 20, 30, 40, 45 and 50 use apr3 with the verb. Minutes
            // just before a mark use apr2 with the article and the coming mark. Minutes just after
            // a mark use apr1 with the mark already passed. Unused slots get empty strings. From
            // minute 36 on the next hour is named. For example, 14:12 formats apr2 with articolo2,
            // the name for 2 and quindici_min, while 14:17 formats apr1 with the name for 2 and
            // quindici_min.
            if(min == 0) { text = getResources().getString(R.string.apr3, verbo, approxOra, "", getResources().getString(R.string.oclock));}
            else if (min > 0 && min <= 5) {text = getResources().getString(R.string.apr1, approxOra, "");}
            else if (min > 5 && min < 10) {text = getResources().getString(R.string.apr2, articolo, approxOra, getResources().getString(R.string.dieci_min), "");}
            else if(min == 10) {text = getResources().getString(R.string.apr3, verbo, approxOra, getResources().getString(R.string.dieci_min), "");}
            else if (min > 10 && min < 15) {text = getResources().getString(R.string.apr2, articolo, approxOra, getResources().getString(R.string.quindici_min), "");}
            else if(min == 15) { text = getResources().getString(R.string.apr3, verbo, approxOra, getResources().getString(R.string.quindici_min), "");}
            else if (min > 15 && min < 20) {text = getResources().getString(R.string.apr1, approxOra, getResources().getString(R.string.quindici_min));}
            else if(min == 20) {text = getResources().getString(R.string.apr3, verbo, approxOra, getResources().getString(R.string.venti_min), "");}
            else if (min > 20 && min <= 25) {text = getResources().getString(R.string.apr1, approxOra, getResources().getString(R.string.venti_min));}
            else if (min > 25 && min < 30) {text = getResources().getString(R.string.apr2, articolo, approxOra, getResources().getString(R.string.trenta_min), "");}
            else if(min == 30) {if("de".equals(current.getLanguage())){ text = getResources().getString(R.string.apr3, verbo, approxOrap, getResources().getString(R.string.trenta_min), "");}
                                else {text = getResources().getString(R.string.apr3, verbo, approxOra, getResources().getString(R.string.trenta_min), "");} }
            else if (min > 30 && min <= 35) {text = getResources().getString(R.string.apr1, approxOra, getResources().getString(R.string.trenta_min));}
            else if (min > 35 && min < 40) {text = getResources().getString(R.string.apr2, articolo, approxOrap, getResources().getString(R.string.quaranta_min), "");}
            else if(min == 40) {text = getResources().getString(R.string.apr3, verbo, approxOrap, getResources().getString(R.string.quaranta_min), "");}
            else if (min > 40 && min < 45) {text = getResources().getString(R.string.apr2, articolo, approxOrap, getResources().getString(R.string.quarantacinque_min), "");}
            else if(min == 45) {text = getResources().getString(R.string.apr3, verbo, approxOrap, getResources().getString(R.string.quarantacinque_min), "");}
            else if (min > 45 && min < 50) {text = getResources().getString(R.string.apr1, approxOrap, getResources().getString(R.string.quarantacinque_min));}
            else if(min == 50) {text = getResources().getString(R.string.apr3, verbo, approxOrap, getResources().getString(R.string.cinquanta_min), "");}
            else if (min > 50 && min <= 55) {text = getResources().getString(R.string.apr1, approxOrap, getResources().getString(R.string.cinquanta_min));}
            else if (min > 55 && min <= 59) {text = getResources().getString(R.string.apr2, articolo, approxOrap, "", getResources().getString(R.string.oclock));}

            // With center alignment, xPos is the horizontal midpoint of each drawn line.
            int xPos = canvas.getWidth() / 2;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            if (!tapped) {
                // Resource strings can hold line breaks, and up to four lines are drawn 50 pixels
                // apart; any fifth or later line is not drawn.
                String[] multiLine = text.split("\n");
                // An empty first line skips drawing all approximate text.
                if (!multiLine[0].equals("")) {
                    canvas.drawText(multiLine[0], xPos, mYOffset, mTextPaint);
                    if (multiLine.length >= 2) {
                        canvas.drawText(multiLine[1], xPos, mYOffset + 50, mTextPaint);
                        if (multiLine.length >= 3) {
                            canvas.drawText(multiLine[2], xPos, mYOffset + 100, mTextPaint);
                            if (multiLine.length == 4)
                                canvas.drawText(multiLine[3], xPos, mYOffset + 150, mTextPaint);
                        }
                    }
                }
            }
            else {
                // Reads the clock again and uses the default locale's time and date formats,
                // drawing the date 90 pixels below the time.
                String tempo = DateFormat.getTimeInstance().format(new Date());
                canvas.drawText(tempo, xPos, mYOffset, mTextPaint);
                String data = DateFormat.getDateInstance().format(new Date());
                canvas.drawText(data, xPos, mYOffset + 90, mTextPaint);
            }
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Clearing first ensures at most one update message is queued, whether or not the
            // timer restarts.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // Sends immediately, so the first tick redraws at once and then schedules the
                // following ones.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // In ambient mode or when hidden, redraws come only from onTimeTick and other
            // invalidate calls.
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            // Redraws first, then reschedules only while the timer should still run, so the ticks
            // stop by themselves when that changes.
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // Aligns the next tick to the next whole second; for example, at a time ending in
                // 250 ms the delay is 1000 − 250 = 750 ms.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }
    }
}
