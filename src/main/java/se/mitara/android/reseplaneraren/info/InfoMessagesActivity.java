/*
 * Shows a list of info messages passed in the launching intent, one message text per row. onCreate
 * reads the list from the "messages" extra and hands it to the inner adapter. The adapter counts,
 * returns and binds items straight from that list, and recycles rows through a ViewHolder kept in
 * the view's tag.
 */
package se.mitara.android.reseplaneraren.info;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;
import se.mitara.android.reseplaneraren.ogt.R;

public class InfoMessagesActivity extends BaseActivity {
	
	private ListView listView;
	private List<InfoMessage> messages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_messages_activity);
        listView = (ListView) findViewById(R.id.list);
        setTitle(R.string.info_messages_activity_title);
        
        // The intent must carry the list under "messages"; a missing extra leaves null, which
        // getCount dereferences.
        messages = (List<InfoMessage>) getIntent().getSerializableExtra("messages");
        listView.setAdapter(new InfoMessageAdapter(messages, this));
	}

	public class InfoMessageAdapter extends BaseAdapter {

        private final List<InfoMessage> messages;
        private LayoutInflater inflater;

        public Object getItem(int position) {
            return getMessage(position);
        }

        /**
         * The context must be an Activity, because its layout inflater is obtained by casting.
         */
        public InfoMessageAdapter(List<InfoMessage> messages, Context context) {
            this.messages = messages;
            this.inflater = ((Activity) context).getLayoutInflater();
        }

        public int getCount() {
            return messages.size();
        }

        public InfoMessage getMessage(int position) {
            return messages.get(position);
        }

        /**
         * The row position doubles as the id, so ids stay stable only while the list is unchanged.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.info_message_item, parent, false);
                viewHolder = new ViewHolder();
                // The row layout must contain a TextView with the platform id text1.
                viewHolder.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InfoMessage infoMessage = getMessage(position);

            viewHolder.text.setText(infoMessage.text);

            return convertView;
        }

        private class ViewHolder {
            public TextView text;
        }
    }	
}
