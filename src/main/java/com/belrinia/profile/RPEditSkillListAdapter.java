/*
 * Binds a list of skills to rows that show each skill's display text, with two actions per row:
 * tapping the row and tapping the delete icon. Both actions pass the skill to RPSkillListListener;
 * the adapter itself never changes the list.
 */
package com.belrinia.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.model.RPSkill;

import java.util.List;

public class RPEditSkillListAdapter extends RecyclerView.Adapter<RPEditSkillListAdapter.EditSkillViewHolder> {
    private Context context;
    /**
     * The list is used as given, not copied, so the owner must call a notify method after changing
     * it.
     */
    private List<RPSkill> rpSkills;
    private RPSkillListListener skillListListener;

    public RPEditSkillListAdapter(Context context, List<RPSkill> rpSkills,RPSkillListListener skillListListener) {
        this.context = context;
        this.rpSkills = rpSkills;
        this.skillListListener=skillListListener;
    }

    public class EditSkillViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_skillName;
        public RelativeLayout rl_container;
        public ImageView iv_deleteSkill;

        public EditSkillViewHolder(View itemView) {
            super(itemView);

            tv_skillName = (TextView) itemView.findViewById(R.id.tv_skill_name);
            rl_container = (RelativeLayout) itemView.findViewById(R.id.input_container);
            iv_deleteSkill = (ImageView) itemView.findViewById(R.id.iv_delete_skill);
        }
    }

    @Override
    public EditSkillViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_skill_list_row, parent, false);

        return new EditSkillViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EditSkillViewHolder holder, final int position) {
        final RPSkill rpSkill = rpSkills.get(position);

        holder.tv_skillName.setText(rpSkill.getDisplayText());

        holder.rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not taken from the bind-time
                // argument, because rows move when skills are added or removed and the old index
                // could point to another skill.
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row has been removed or is waiting for a layout pass, so
                // the click is ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    skillListListener.selectedSkill((rpSkills.get(pos)));
                }
            }
        });

        holder.iv_deleteSkill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // Deleting is left to the listener, which must update the list and notify the
                    // adapter itself.
                    skillListListener.deleteSkill((rpSkills.get(pos)));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rpSkills.size();
    }
}
