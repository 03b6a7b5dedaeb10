package com.meltario.freeway.android.ui.everything;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The home screen frame: a main content view with panes that slide in from the sides and push the
 * content aside. Children, in order: the content, the right pane, and optionally the left pane.
 * A pane with an exact width keeps it; any other width is 80 % of the frame.
 * <p>
 * The context that inflates the layout is its listener when it implements FlyoutListener.
 */
public class FlyoutContainerLayout extends ViewGroup {

    public enum FlyoutState {
        CLOSED,
        LEFT_PANE_OPENING,
        LEFT_PANE_OPENED,
        LEFT_PANE_CLOSING,
        RIGHT_PANE_OPENING,
        RIGHT_PANE_OPENED,
        RIGHT_PANE_CLOSING
    }

    public enum FlyoutMove {
        MOVE_LEFT_PANE,
        MOVE_RIGHT_PANE
    }

    /**
     * Told about every state change of the panes.
     */
    public interface FlyoutListener {
        void onFlyoutStateChanged(FlyoutState state);

        /**
         * Both panes are closed again.
         */
        void onFlyoutReset();

        /**
         * True while a pane covers part of the content.
         */
        void setShadowVisible(boolean visible);

        void onLeftPaneStateChanged(boolean isOpen);

        /**
         * False when a pane starts to open, true when it starts to close.
         */
        void setRefreshEnabled(boolean isClosing);
    }

    private static final int SLIDE_DURATION_MS = 250;

    private static final float DEFAULT_PANE_FRACTION = 0.8f;

    private FlyoutState state = FlyoutState.CLOSED;

    private FlyoutListener listener;

    /**
     * Horizontal shift of every child: 0 when closed, minus the right pane width when the right
     * pane is open, plus the left pane width when the left pane is open.
     */
    private float offset;

    private ValueAnimator slideAnimator;

    public FlyoutContainerLayout(Context context) {
        this(context, null);
    }

    public FlyoutContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlyoutContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (context instanceof FlyoutListener) {
            listener = (FlyoutListener) context;
        }
    }

    public FlyoutState getFlyoutState() {
        return state;
    }

    /**
     * Opens the named pane when both are closed, and closes it when it is open. A move is ignored
     * while a pane slides, while the other pane is open, or when the pane does not exist.
     */
    public void movePane(FlyoutMove move) {
        if (move == FlyoutMove.MOVE_RIGHT_PANE) {
            View pane = getRightPane();
            if (pane == null) {
                return;
            }
            if (state == FlyoutState.CLOSED) {
                slide(FlyoutState.RIGHT_PANE_OPENING, FlyoutState.RIGHT_PANE_OPENED, -pane.getMeasuredWidth());
            } else if (state == FlyoutState.RIGHT_PANE_OPENED) {
                slide(FlyoutState.RIGHT_PANE_CLOSING, FlyoutState.CLOSED, 0);
            }
        } else {
            View pane = getLeftPane();
            if (pane == null) {
                return;
            }
            if (state == FlyoutState.CLOSED) {
                slide(FlyoutState.LEFT_PANE_OPENING, FlyoutState.LEFT_PANE_OPENED, pane.getMeasuredWidth());
            } else if (state == FlyoutState.LEFT_PANE_OPENED) {
                slide(FlyoutState.LEFT_PANE_CLOSING, FlyoutState.CLOSED, 0);
            }
        }
    }

    /**
     * A slide still running when the host stops jumps to its end, so the host comes back to a
     * settled pane.
     */
    public void onHostStopped(Activity host) {
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.end();
        }
    }

    private void slide(FlyoutState movingState, final FlyoutState endState, float targetOffset) {
        final boolean opening = endState != FlyoutState.CLOSED;
        final boolean leftPane = movingState == FlyoutState.LEFT_PANE_OPENING
                || movingState == FlyoutState.LEFT_PANE_CLOSING;
        setState(movingState);
        if (listener != null) {
            listener.setRefreshEnabled(!opening);
            if (opening) {
                listener.setShadowVisible(true);
            }
        }
        slideAnimator = ValueAnimator.ofFloat(offset, targetOffset);
        slideAnimator.setDuration(SLIDE_DURATION_MS);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideAnimator = null;
                setState(endState);
                if (listener != null) {
                    if (leftPane) {
                        listener.onLeftPaneStateChanged(opening);
                    }
                    if (!opening) {
                        listener.setShadowVisible(false);
                        listener.onFlyoutReset();
                    }
                }
            }
        });
        slideAnimator.start();
    }

    private void setState(FlyoutState newState) {
        state = newState;
        if (listener != null) {
            listener.onFlyoutStateChanged(newState);
        }
    }

    private void applyOffset(float newOffset) {
        offset = newOffset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getRightPane() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private View getLeftPane() {
        return getChildCount() > 2 ? getChildAt(2) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        View content = getContent();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        measurePane(getRightPane(), width, heightSpec);
        measurePane(getLeftPane(), width, heightSpec);
    }

    private void measurePane(View pane, int parentWidth, int heightSpec) {
        if (pane != null) {
            int paneWidth = pane.getLayoutParams().width;
            if (paneWidth < 0) {
                paneWidth = (int) (parentWidth * DEFAULT_PANE_FRACTION);
            }
            pane.measure(MeasureSpec.makeMeasureSpec(Math.min(paneWidth, parentWidth), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    /**
     * The panes sit just outside the frame, the right one past the right edge and the left one
     * before the left edge; the offset slides them in.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View content = getContent();
        if (content != null) {
            content.layout(0, 0, width, height);
        }
        View rightPane = getRightPane();
        if (rightPane != null) {
            rightPane.layout(width, 0, width + rightPane.getMeasuredWidth(), height);
        }
        View leftPane = getLeftPane();
        if (leftPane != null) {
            leftPane.layout(-leftPane.getMeasuredWidth(), 0, 0, height);
        }
        // A settled open pane follows a width change, e.g. after a rotation.
        if (slideAnimator == null) {
            if (state == FlyoutState.RIGHT_PANE_OPENED && rightPane != null) {
                applyOffset(-rightPane.getMeasuredWidth());
            } else if (state == FlyoutState.LEFT_PANE_OPENED && leftPane != null) {
                applyOffset(leftPane.getMeasuredWidth());
            } else {
                applyOffset(offset);
            }
        }
    }
}
