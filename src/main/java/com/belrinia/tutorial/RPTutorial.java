/*
 * Runs a sequence of spotlight tutorial steps, showing one step at a time and recording in shared
 * preferences which steps have been shown. Callers register steps with addTutorials, which records
 * each step's constant as not yet shown, then mark the screen visible and call showTutorial.
 * showTutorial picks the first registered step whose flag is still false, targets either the
 * step's own view or a view id inside dynamicView, and marks the step done as soon as it is shown.
 * isDisplayed blocks further steps until the spotlight listener clears it, and the skip button
 * sets a flag that stops later steps.
 */
package com.belrinia.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.belrinia.R;
import com.belrinia.contacts.adapter.RPRippleCardAdapter;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.utility.RPUtility;
import com.wooplr.spotlight.SpotlightConfig;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.util.ArrayList;

public class RPTutorial implements View.OnClickListener {
    Context context;
    RecyclerView recyclerView;
    SharedPreferences spotlightPreference;
    ScrollView scrollViewWithListener;

    int screenId;
    /**
     * Target adapter position for focusOnRecyclerView, set by toPosition; defaults to 0.
     */
    int position;
    ArrayList<RPTutorialModel> rpTutorialModelArrayList = new ArrayList<>();
    /**
     * showTutorial acts only while the screen is visible and no step is currently on display.
     */
    boolean isScreenVisible = false;
    boolean isDisplayed = false;
    private SpotlightConfig spotlightConfig;
    public RPTutorialDismissListener rpTutorialDismissListener;
    /**
     * Layout searched by view id for steps that have no view of their own; while it is null, such
     * steps are not shown.
     */
    public View dynamicView = null;
    RPRippleCardAdapter rpRippleCardAdapter;

    public RPTutorial(Context mcontext) {
        this(mcontext, null);
    }

    public RPTutorial(Context mcontext, RPTutorialDismissListener rpTutorialDismissListener) {
        context = mcontext;

        this.rpTutorialDismissListener = rpTutorialDismissListener;

        // Per-step completion flags keyed by each model's constant; they persist across launches,
        // so a step that has been shown is not shown again.
        spotlightPreference = context.getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE);

        spotlightConfig = new SpotlightConfig();
        spotlightConfig.setHeadingTvColor(ContextCompat.getColor(context, R.color.TopBarGreen));
        // Clicks on the spotlight reach the target view; touch does not dismiss it, but back press
        // does.
        spotlightConfig.setPerformClick(true);
        spotlightConfig.setHeadingTvSize(20);
        spotlightConfig.setSubHeadingTvColor(ContextCompat.getColor(context, R.color.BackgroundWhite));
        spotlightConfig.setSubHeadingTvSize(16);
        spotlightConfig.setMaskColor(ContextCompat.getColor(context, R.color.Transparent_Color));
        spotlightConfig.setLineAnimationDuration(200);
        spotlightConfig.setIntroAnimationDuration(200);
        spotlightConfig.setFadingTextDuration(200);
        spotlightConfig.setLineAndArcColor(Color.parseColor("#ffffff"));
        spotlightConfig.setDismissOnTouch(false);
        spotlightConfig.setDismissOnBackpress(true);
    }

    /**
     * Gate for showTutorial; while false, nothing is displayed even if steps remain.
     */
    public void screenVisible(boolean isScreenVisible) {
        this.isScreenVisible = isScreenVisible;
    }

    public void addTutorials(RPTutorialModel rpTutorialModel) {
        // Writes false only for new keys, so a completed step stays true and registering it again
        // does not reset it.
        if (!spotlightPreference.contains(rpTutorialModel.getConstant())) {
            spotlightPreference.edit().putBoolean(rpTutorialModel.getConstant(), false).apply();
        }
        // Duplicates are not filtered; registration order decides which pending step comes first.
        rpTutorialModelArrayList.add(rpTutorialModel);
    }

    public void showTutorial() {
        RPTutorialModel rpTutorialModel = null;
        Log.e("isDisplayed ", String.valueOf(isDisplayed));
        Log.e("isScreenVisible ", String.valueOf(isScreenVisible));

        // Selects the first step whose flag is false; for example, flags true, false, false select
        // the second step.
        for (int i = 0; i < rpTutorialModelArrayList.size(); i++) {
            RPTutorialModel rpTutorialModelTemp = (RPTutorialModel) rpTutorialModelArrayList.get(i);
            if (!spotlightPreference.getBoolean(rpTutorialModelTemp.getConstant(), false)) {
                rpTutorialModel = rpTutorialModelTemp;
                Log.e("InShowTutorial", "showTutorial ");
                break;
            }
        }

        if (isScreenVisible && rpTutorialModel != null) {
            // The skip flag or a step already on screen ends the call here without marking
            // anything.
            if (RPUtility.getSkipTutorial(context) || isDisplayed) {
                return;
            }

            if (!spotlightPreference.getBoolean(rpTutorialModel.getConstant(), false)) {
                // Below Jelly Bean no spotlight is built and the step stays pending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // The cast requires the context given to the constructor to be an Activity.
                    RPSpotlightView.Builder spotlightView = new RPSpotlightView.Builder((Activity) context);

                    spotlightView.setConfiguration(spotlightConfig);

                    // The skip button goes to onClick, which sets the skip flag.
                    spotlightView.setSkipButtonClickListener(this);

                    spotlightView.enableRevalAnimation(true)
                            .headingTvText(rpTutorialModel.getHeading())
                            .subHeadingTvText(rpTutorialModel.getSubHeading())
                            .enableDismissAfterShown(true)
                            .targetPadding(rpTutorialModel.getPadding())
                            .usageId(rpTutorialModel.getConstant());

                    if (rpTutorialModel.getView() != null) {
                        // Queues a scroll of the registered ScrollView to the target's top, if a
                        // ScrollView was set.
                        focusOnView(rpTutorialModel.getView());
                        spotlightView.target(rpTutorialModel.getView());
                        spotlightView.show();

                        // The step is recorded as done right after show, not on dismissal, so it
                        // counts as done even if the user backs out.
                        rpTutorialModel.setShown(true);
                        isDisplayed = true;
                        setTutorialState(rpTutorialModel, spotlightView);
                    } else {
                        // Target a view inside the dynamically added layout
                        if (dynamicView != null) {
                            // If the id is not in dynamicView, findViewById returns null and that
                            // null becomes the target.
                            spotlightView.target(dynamicView.findViewById(rpTutorialModel.getViewId()));
                            spotlightView.show();

                            rpTutorialModel.setShown(true);
                            isDisplayed = true;
                            setTutorialState(rpTutorialModel, spotlightView);
                        }
                    }


                }
            } else {
                // Marks the model shown without displaying anything when its preference flag is
                // already true.
                rpTutorialModel.setShown(true);
            }


        }
    }

    /**
     * Persists the step as completed and installs the listener that releases isDisplayed.
     */
    private void setTutorialState(RPTutorialModel rpTutorialModel, RPSpotlightView.Builder spotlightView) {
        //Set Completed
        spotlightPreference.edit().putBoolean(rpTutorialModel.getConstant(), true).apply();

        spotlightView.setListener(new SpotlightListener() {
            @Override
            public void onUserClicked(String s) {

                // Clearing isDisplayed lets the next showTutorial call present the next pending
                // step; a string that takes none of these branches leaves isDisplayed true, so
                // this instance shows no further step.
                if (s == "quick share step 2") {
                    isDisplayed = false;
                } else if (s == "quick share step 3") {
                    isDisplayed = false;
                } else if (s == "quick share step 1") {
                    isDisplayed = false;
                } else if (s == "drop bowl step 1") {
                    isDisplayed = false;
                } else if (s == "profile_1") {
                    isDisplayed = false;
                } else if (s == "profile_2") {
                    isDisplayed = false;
                } else if (s == "profile_3") {
                    isDisplayed = false;
                } else if (s == "profile_4") {
                    isDisplayed = false;
                } else if (s == "profile_5") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_step_2") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_step_3") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_step_4") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_step_5") {
                    isDisplayed = false;
                } else if (s == "ripple_card_1") {
                    isDisplayed = false;
                } else if (s == "ripple_card_2") {
                    isDisplayed = false;
                } else if (s == "ripple_card_3") {
                    isDisplayed = false;
                } else if (s == "ripple_card_4") {
                    isDisplayed = false;
                } else if (s == "ripple_card_5") {
                    isDisplayed = false;
                } else if (s == "drop_dowl_detail_1") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_detail_2") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_detail_3") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_detail_4") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_detail_5") {
                    isDisplayed = false;
                } else if (s == "drop_bowl_detail_6") {
                    isDisplayed = false;
                }else if (s == "drop_bowl_detail_7") {
                    isDisplayed = false;
                } else if (s == "create_contact_1") {
                    isDisplayed = false;
                } else if (s == "create_contact_2") {
                    isDisplayed = false;
                } else if (s == "home_step_1") {
                    isDisplayed = false;
                } else if (s == "home_step_2") {
                    isDisplayed = false;
                } else if (s == "home_step_3") {
                    isDisplayed = false;
                } else if (s == "home_step_4") {
                    isDisplayed = false;
                } else if (s == "home_step_5") {
                    isDisplayed = false;
                } else if (s == "home_step_6") {
                    isDisplayed = false;
                }



            }
        });
    }

    /**
     * Only stores the ScrollView that focusOnView scrolls later; no scrolling happens here.
     */
    public void scrollToPosition(ScrollView sv_scrollContainer) {
        this.scrollViewWithListener = sv_scrollContainer;
    }

    private final void focusOnView(final View view) {
        if (scrollViewWithListener != null) {
            // post runs the scroll later on the UI thread, after work already queued, so getTop is
            // read at that point rather than now.
            scrollViewWithListener.post(new Runnable() {
                @Override
                public void run() {
                    // getTop is relative to the view's parent, so the offset matches the scroll
                    // position only when the target sits directly in the ScrollView's content
                    // layout.
                    scrollViewWithListener.smoothScrollTo(0, view.getTop());
                }
            });
        }
    }

    /**
     * Stores the recycler and adapter that focusOnRecyclerView relies on.
     */
    public void scrollinRecyclerView(RecyclerView rv_rippleCards, RPRippleCardAdapter rpRippleCardAdapter) {
        this.recyclerView = rv_rippleCards;
        this.rpRippleCardAdapter = rpRippleCardAdapter;
    }

    public void toPosition(int position) {
        this.position = position;
    }

    /**
     * Requires scrollinRecyclerView to have been called first, or recyclerView is null; scrolls to
     * the position last given to toPosition.
     */
    private final void focusOnRecyclerView(final View view) {
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, position);
    }

    @Override
    public void onClick(View view) {
        // The flag is stored through RPUtility, so later showTutorial calls that read it return
        // early without showing a step.
        RPUtility.setSkipTutorial(context, true);
    }
}
