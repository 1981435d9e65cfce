package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.StatefulModel;
import com.calbelix.mobileiq.app.model.WifiDiagnosisModel;
import com.calbelix.mobileiq.app.contract2.ViewWithCheck;
import com.calbelix.mobileiq.app.view.ControlView;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.sdk.IManager;

/**
 * A component which animates the process by changing image.
 *
 */
public class ProgressAnimationPresenter extends BasePresenter<ControlView, StatefulModel> implements ViewWithCheck {

	private boolean animating = false;
	private int progress = 0;

    /**
     * Instantiates a new ProgressAnimationPresenter.
     *
     * @param bv   the view
     * @param back passed on to the base presenter
     */
    public ProgressAnimationPresenter(ControlView bv, boolean back) {
		super(bv, new WifiDiagnosisModel(), back);
		// A stored last result resumes the animation from the reset starting progress.
		if (getModel().restoreState() != null) {
            animating = true;
            resetProgress();
		}
	}

    /**
     * Instantiates a new ProgressAnimationPresenter.
     *
     * @param bv the view
     */
    public ProgressAnimationPresenter(ControlView bv) {
		this(bv, true);
	}

    /**
     * Notify the presenter of a temporary result.
     *
     * @param step the division of the steps
     * @param data the data that could be used to refresh the view
     */
	@Override
	protected void onResult(int step, Bundle data) {
		// Results are applied only while animating. Both codes stop the animation, but only code 1
		// updates the view and posts the progress runnable.
		if (!isDestroyed() && animating) {
            switch (step) {
            case 2: {
                    getView().setMode(0);
                    animating = false;
                    break;
                }
            case 1: {
                    getView().setMode(0);
                    getView().onEvent(data);
                    getHandler().post(progressRunnable);
                    animating = false;
                    break;
                }
            default:
		            break;
		        }
		    }
	    }

    /**
     * Notify the presenter of a completion status.
     *
     * @param state the completed state
     * @param data  the data that could be used to refresh the view
     */
	@Override
	protected void onFinished(int state, Bundle data) {
        if (isDestroyed()) {
            return;
        }

        // Unlike onResult, this runs even when not animating.
        super.onFinished(state, data);

        getView().setMode(0);
        getView().onEvent(data);

        // Continues from the current progress, not from 0.
        getHandler().removeCallbacks(progressRunnable);
        getHandler().post(progressRunnable);
        animating = false;
    }

	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(isDestroyed())
				return;
			// Progress grows by 5 every 20 ms. Up to 100 it draws segment 0, up to 200 segment 1
			// at progress-100, and up to 300 segment 2 at progress-200. For example, 215 gives
			// setRange(2, 15).
			progress += 5;
			if (progress > 350) {
                getView().onReady();
                return;
			} else if (progress > 300) {
                if (!animating) {
                    getView().onReady();
                    return;
				}
			}else if(progress > 200){
                getView().setRange(2, progress - 200);
			}else if(progress > 100){
                getView().setRange(1, progress - 100);
			}else if(progress >= 0){
                getView().setRange(0, progress - 0);
			}

			getHandler().postDelayed(this, 20);
		}
	};

    /**
     * Start the process.
     */
	@Override
	public void start() {
		// States follow getState: 0 starts, 2 stops the model and sets mode 2, 1 sets speed 0.
		switch (getState()) {
		case 0:
            animating = true;
            resetProgress();
            getModel().start();
			IManager.ManagerHolder.requireInstance().sendReport(6);
			break;
		case 2:
            getModel().stop();
            getView().setMode(2);
			break;
		case 1:
            getView().setSpeed(0);
			break;
		default:
			break;
		}
	}

	private void resetProgress() {
        // On an "apn" network progress starts at 100, so segment 0 is skipped.
        progress = "apn".equals(DeviceHelper.getNetworkType()) ? 100 : 0;
        getView().setMode(1);
	}

    /**
     * Whether the animating is running.
     *
     * @return whether the animating is running
     */
	@Override
	public boolean isAnimating() {
        return animating;
    }

    @Override
    public void stop() {
        getModel().stop();
        getView().setMode(0);
        animating = false;
    }

    @Override
    public void refresh() {
        if (getModel() != null) {
            getModel().saveState();
        }
    }

	// 2: animating, 1: client not connected, 0: ready to start
	private int getState() {
		if (animating) {
            return 2;
		}
		
		if (!IManager.ManagerHolder.requireInstance().isConnected()){
            return 1;
        } else {
            return 0;
        }
	}

    public String TAG = ProgressAnimationPresenter.class.getSimpleName();
}
