/*
 * Shows each RPSkill's display text in a RecyclerView row and reports a tap on a row to an
 * RPSkillListListener through selectedSkill. The adapter keeps the list it was given, so its item
 * count and bound rows follow that list.
 */
package com.belrinia.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPSkill;

import java.util.List;

/**
 * Adapter class for displaying skill list
 */

public class RPSkillListAdapter extends RecyclerView.Adapter<RPSkillListAdapter.SkillViewHolder> {

    private Context context;
    /**
     * Stored as given in the constructor; no copy is made here.
     */
    private List<RPSkill> rpSkills;
    private RPSkillListListener skillListListener;


    public class SkillViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_skillName;
        public RelativeLayout rl_container;

        public SkillViewHolder(View itemView) {
            super(itemView);
            tv_skillName = (TextView) itemView.findViewById(R.id.tv_skill_name);
            rl_container = (RelativeLayout) itemView.findViewById(R.id.input_container);
        }

    }

    public RPSkillListAdapter(Context context, List<RPSkill> rpSkills, RPSkillListListener skillListListener) {
        this.context = context;
        this.rpSkills = rpSkills;
        this.skillListListener = skillListListener;
    }

    @Override
    public SkillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.skill_list_row, parent, false);

        return new SkillViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SkillViewHolder holder, final int position) {

        // The row's text comes from getDisplayText of the skill at this position.
        final RPSkill rpSkill = rpSkills.get(position);
        holder.tv_skillName.setText(rpSkill.getDisplayText());

        //Setting on click listener
        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The skill is looked up in the list again when the row is tapped, using the
                // position captured when the row was bound.
                skillListListener.selectedSkill(rpSkills.get(position));
            }
        });



    }

    @Override
    public int getItemCount() {
        // The count is read from the list each time, so it reflects the list's current size.
        return rpSkills.size();
    }

}
