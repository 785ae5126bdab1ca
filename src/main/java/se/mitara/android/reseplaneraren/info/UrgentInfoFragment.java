/*
 * Shows non-urgent service messages as one scrolling line of text and raises each new urgent
 * message in a separate screen. On every resume it either fetches the message XML in the
 * background or reuses the list cached as JSON in the shared "prefs" preferences. It fetches when
 * over a minute has passed since the last successful fetch. The displayed text is always rebuilt
 * from that cache right after a new list is saved to it. Urgent messages are compared by case
 * number with the last acknowledged one, which UrgentInfomessage stores in the same preferences,
 * and tapping the text opens the full list in InfoMessagesActivity.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ScrollableTextView;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;
import se.mitara.android.reseplaneraren.info.xml.InfoMessageHandler;
import se.mitara.android.reseplaneraren.info.xml.InfoResult;
import se.mitara.android.reseplaneraren.ogt.R;
import se.mitara.android.reseplaneraren.util.TravelUtils;

public class UrgentInfoFragment extends SherlockFragment implements OnClickListener {

    private ScrollableTextView messageView;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.urgent_message, parent, false);
    	messageView = (ScrollableTextView) view.findViewById(R.id.main_info_message_text);
    	messageView.setOnClickListener(this);
    	return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		refreshMessages();
	}
	
	private void refreshMessages() {
        long timeSinceLastUpdate = System.currentTimeMillis() - getLastUpdated();
        // The limit is 60,000 ms, and the last-updated time defaults to 0, so the very first
        // resume always fetches. For example, a fetch 45 s ago shows the cache, while one 61 s ago
        // starts a new fetch.
        if (timeSinceLastUpdate > 1000 * 60) {
        	FetchInfoMessagesTask fetchTask = new FetchInfoMessagesTask();
        	fetchTask.execute();
        } else {
        	// show messages from cache
            ArrayList<InfoMessage> messages = loadMessages();
            showMessages(messages);
        }
	}
	
	private long getLastUpdated() {
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // This value is written only by saveLastUpdated after a fetch that returned a list, so a
        // failed fetch keeps the old timestamp and the next resume retries.
        return prefs.getLong("last_updated_infomessages", 0);
    }

    private void saveLastUpdated() {
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_updated_infomessages", System.currentTimeMillis());
        editor.commit();
    }
    
    void showMessages(ArrayList<InfoMessage> messages) {
        // Saving first and then rebuilding the text from the store means the view always shows
        // exactly what was cached, after a JSON round trip.
        saveMessages(messages);
        messageView.setText(buildMessageText());
    }

	private String buildMessageText() {
		ArrayList<InfoMessage> messages = loadMessages();
		String msg = "";
		for (InfoMessage m : messages) {
	        // Non-urgent texts are joined with eight spaces. For the list A, B (urgent), C the
	        // result is A, eight spaces, then C. An empty or all-urgent list gives an empty
	        // string.
	        if ("True".equals(m.urgent)) // urgent visas i popup
	        	continue;
	        else if (msg.equals(""))
	        	msg = m.text;
	        else
	        	msg += "        " + m.text;
		}
		return msg;
	}
	
	// spara alla senaste meddelanden
	void saveMessages(ArrayList<InfoMessage> messages) {

		Type listType = new TypeToken<ArrayList<InfoMessage>>() {}.getType();
		Gson gson = new Gson();
		String json = gson.toJson(messages, listType);
		
		Context appContext = ReseplanerarenApplication.getAppContext();
		
		SharedPreferences messagePrefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = messagePrefs.edit();
        ed.putString("last_info_messages", json);
        ed.commit();
		
	}
	
	// hämta alla senaste meddelanden
	
	ArrayList<InfoMessage> loadMessages() {
		Context appContext = ReseplanerarenApplication.getAppContext();
		SharedPreferences messagePrefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String jsonString = messagePrefs.getString("last_info_messages", "");
        
        Type listType = new TypeToken<ArrayList<InfoMessage>>() {}.getType();
        Gson gson = new Gson();
        ArrayList<InfoMessage> list = gson.fromJson(jsonString, listType);
        // When nothing has been saved, or Gson yields null, an empty list is returned so that
        // callers can iterate without a null check.
        return (list != null) ? list : new ArrayList<InfoMessage>();
	}
	
	/**
	 * Expects {text, kind, case number}; a message without a numeric case number is not shown. A
	 * message is shown only when its number is above the last acknowledged one. That defaults to
	 * -1, so any number from 0 up is shown the first time.
	 */
	public void showUrgentMessage(String[] messageParams) {
        // A number of up to 18 digits always fits in a long, so parseLong cannot overflow here. A
        // 19-digit number or any non-digit makes the message ignored.
        if(messageParams.length == 3 && messageParams[2] != null && messageParams[2].matches("\\d{1,18}")) {
			long no = Long.parseLong(messageParams[2]);
			// For example, with case 5 acknowledged, case "7" opens the screen and case "5" does
			// not. The number is passed along so that the screen can store it when it is
			// dismissed.
			if(prefs.getLong("LAST_URGENT_CASENO", -1) < no) {
				Intent intent = new Intent(ReseplanerarenApplication.getAppContext(), UrgentInfomessage.class);
				intent.putExtra("message", messageParams[0]);
				intent.putExtra("CASENO", no);
				startActivityForResult(intent, 0);
			}
		}
    }

	@Override
	public void onClick(View view) {
		ArrayList<InfoMessage> messages = loadMessages();
		// With no cached messages the tap does nothing.
		if(messages != null && !messages.isEmpty()) {
			Intent intent = new Intent(getActivity(), InfoMessagesActivity.class);
	    	intent.putExtra("messages", messages);
	    	startActivity(intent);
		}
		
	}
    

	
	// Async thread för att hitta meddelanden
	protected class FetchInfoMessagesTask extends AsyncTask<Void, Void, ArrayList<InfoMessage>> {

        String text = "";

        protected ArrayList<InfoMessage> doInBackground(Void... voids) {

            try {
            	// The request adds the customer parameter and the current language to the base
            	// URL. The stream is closed after parsing even if parsing throws.
            	InputStream stream = TravelUtils.openUrl(AppConfig.baseUrl   + "infomessage.asp?" + AppConfig.customerParam + "&lang=" + AppConfig.currentLanguage());
                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader reader = parser.getXMLReader();
                InfoMessageHandler messageHandler = new InfoMessageHandler();
                reader.setContentHandler(messageHandler);
                try {
                    reader.parse(new InputSource(stream));
                } finally {
                    stream.close();
                }
                InfoResult result = messageHandler.getResult();

                // A response without a result or without a message list gives null, the same as a
                // network or parse failure.
                if (result != null && result.messages != null) {
                    return result.messages.getMessages();
                }
                else {
                    return null;
                }
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (SAXException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<InfoMessage> result) {
            onMessagesLoaded(result);
        }

        protected void onMessagesLoaded(ArrayList<InfoMessage> messages) {
            // A null list means the fetch gave nothing, so the cached list is shown again and the
            // last-updated time is left unchanged.
            if (messages != null) {
				// An empty list is saved too, which clears the cached messages.
				if(messages.isEmpty()) {
					showMessages(new ArrayList<InfoMessage>());
				}
				else {
					// Each urgent message is checked separately, so several new case numbers can
					// each start a screen. The urgent messages are still saved with the rest but
					// are skipped when the text is built.
					for (InfoMessage m : messages) {
						if ("True".equals(m.urgent)) {
							String[] messageParams = { m.text + " ", "urgent", m.caseNo };
							showUrgentMessage(messageParams);
						}
					}
					showMessages(messages);
				}
				saveLastUpdated();
            }
            else {
                ArrayList<InfoMessage> oldMessages = loadMessages();
                showMessages(oldMessages);
            }
        }
    }

}
