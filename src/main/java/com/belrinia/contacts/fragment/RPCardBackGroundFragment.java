/*
 * Fills the background section of a contact card from an RPRippleUser, which must be set through
 * setRippleCard before the view is created. onCreateView looks up the views, wires the LinkedIn
 * button, and then setUpBackgroundView decides which rows to show. Those rows are the status text
 * and the portfolio link. The link shows either as plain text or, when it contains "linkedin", as
 * a button that opens it in a browser.
 */
package com.belrinia.contacts.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPRippleUser;

public class RPCardBackGroundFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private RelativeLayout rl_statusContainer;
    private TextView tv_status;
    private RelativeLayout rl_portfolioContainer;
    private TextView tv_portfolio;
    private RelativeLayout rl_LinkedInContainer;
    private Button bt_linkedIn;
    private RPRippleUser rippleUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_card_background, null);
        initUI();
        initializeListerners();
        setUpBackgroundView();
        return rootView;
    }

    private void initUI() {
        rl_statusContainer = (RelativeLayout) rootView.findViewById(R.id.rl_status_container);
        tv_status = (TextView) rootView.findViewById(R.id.tv_status);
        rl_portfolioContainer = (RelativeLayout) rootView.findViewById(R.id.rl_portfolio_container);
        tv_portfolio = (TextView) rootView.findViewById(R.id.tv_portfolio);
        rl_LinkedInContainer = (RelativeLayout) rootView.findViewById(R.id.rl_linkedIn);
        bt_linkedIn = (Button) rootView.findViewById(R.id.bt_linkedIn);
    }

    private void initializeListerners() {
        bt_linkedIn.setOnClickListener(this);
    }

    public void setRippleCard(RPRippleUser rippleUser) {
        this.rippleUser = rippleUser;
    }

    private void setUpBackgroundView() {
        if (rippleUser != null) {
            // A blank status hides the row with INVISIBLE, which keeps its space in the layout,
            // unlike GONE.
            if (rippleUser.getStatus() != null && !rippleUser.getStatus().trim().equals("")) {
                rl_statusContainer.setVisibility(View.VISIBLE);
                tv_status.setText(rippleUser.getStatus());
            } else {
                rl_statusContainer.setVisibility(View.INVISIBLE);
            }

            if (rippleUser.getPortfolioLink() != null && !rippleUser.getPortfolioLink().trim().equals("")) {
                // The match is case-sensitive, so a link containing "LinkedIn" with capitals shows
                // as plain text, not as the button.
                if (!rippleUser.getPortfolioLink().contains("linkedin")) {
                    rl_portfolioContainer.setVisibility(View.VISIBLE);
                    rl_LinkedInContainer.setVisibility(View.INVISIBLE);
                    tv_portfolio.setText(rippleUser.getPortfolioLink());
                } else {
                    // For a LinkedIn link the portfolio row is removed with GONE, so it takes no
                    // space and only the button row shows.
                    rl_portfolioContainer.setVisibility(View.GONE);
                    rl_LinkedInContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // With no link, both link rows are hidden but keep their layout space.
                rl_portfolioContainer.setVisibility(View.INVISIBLE);
                rl_LinkedInContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // Without a user, every section is hidden but still takes its layout space.
            rl_statusContainer.setVisibility(View.INVISIBLE);
            rl_portfolioContainer.setVisibility(View.INVISIBLE);
            rl_LinkedInContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_linkedIn:
                // Opens the stored portfolio link with ACTION_VIEW. The button is visible only
                // when that link is non-blank and contains "linkedin", so this is the URI parsed.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rippleUser.getPortfolioLink()));
                startActivity(browserIntent);
                break;
        }
    }
}
