/*
 * Lists the Tag entries of a RealmList, one row per tag showing its label. Taps and long presses
 * are reported with the row position to a ContactDetailsListener set through setListener; until
 * one is set, touches do nothing.
 */
package ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmList;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Tag;

public class ContactDetailsAdapter extends RecyclerView.Adapter<ContactDetailsAdapter.ContactDetailsViewHolder> {
    ContactDetailsListener listener;
    private RealmList contacts;

    public ContactDetailsAdapter(RealmList contactList) {
        this.contacts = contactList;
    }

    @Override
    public ContactDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_details, parent, false);

        return new ContactDetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ContactDetailsViewHolder holder, int position) {
        // The list is raw, so every element must be a Tag or this cast throws ClassCastException.
        Tag phone = (Tag) contacts.get(position);
        holder.numberText.setText(phone.getLabel());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports holder.getAdapterPosition() at click time, not the position this row was bound with.
                if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());

            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Like the tap handler, this reads the position at click time. Returning true
                // consumes the press, so no click follows.
                if (listener != null) listener.onItemLongClick(v, holder.getAdapterPosition());

                return true;
            }
        });


    }

    public void setListener(ContactDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Nothing here observes the list, so its changes reach the screen only through a notify
        // call.
        return contacts.size();
    }


    public interface ContactDetailsListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    class ContactDetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;

        public ContactDetailsViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tv_number_details);
        }
    }


}
