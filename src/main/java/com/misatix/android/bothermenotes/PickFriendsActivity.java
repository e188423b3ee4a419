/*
 * Lists the logged-in user's friends from the Graph API /me/friends call, one row each with a
 * checkbox and a profile picture. Each picture is downloaded on its own thread. Checking a box
 * records the row's adapter position in mSelected. onOK turns those positions into the friends'
 * JSON objects, stores them in SharingManager.selectedFacebookFriends and finishes with RESULT_OK.
 * callbackManager receives forwarded activity results so that the login button can complete.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickFriendsActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    CallbackManager callbackManager;
    /**
     * Holds adapter positions, not friend ids, so the set is only meaningful for the adapter built
     * in onCreate. As a HashSet it ignores duplicates and gives no display order.
     */
    Set<Integer> mSelected;

    class FaceFriendAdapter extends ArrayAdapter<JSONObject> {
        public FaceFriendAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // ArrayAdapter reports one view type, so case 0 always applies. A recycled
                // convertView is reused as it is.
                switch (getItemViewType(position)) {
                case 0:
                    convertView = getLayoutInflater().inflate(R.layout.group_member_row, parent, false);
                    break;
                }
            }

            bindView(position, convertView);

            return convertView;
        }

        private void bindView(int position, final View row) {
            // onCheckedChanged reads this tag from the row to learn which friend a checkbox
            // belongs to.
            row.setTag(position);
            JSONObject object = getItem(position);
            try {
                // A friend object without id or name throws JSONException, which the outer catch
                // logs, leaving the row partly bound.
                final long id = object.getLong("id");
                String name = object.getString("name");
                TextView tv = (TextView)row.findViewById(R.id.name);
                tv.setText(name);
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.use_contact);
                // A recycled row shows this position's state, not the previous friend's.
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(mSelected.contains(position));
                checkbox.setOnCheckedChangeListener(PickFriendsActivity.this);
                final ImageView profile_pic = (ImageView) row.findViewById(R.id.profile_pic);
                // The friend id in the tag lets a late download tell whether the row still shows
                // the same friend.
                profile_pic.setTag(id);
                profile_pic.setImageBitmap(null);
                // The picture is fetched off the UI thread, one thread per bind. Failures only
                // leave the image unset; a picture arriving after the row was recycled is dropped.
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        Bundle params = new Bundle();
                        params.putString("fields", "picture.width(96).height(96)");

                        HttpsURLConnection connection = null;
                        try {
                            URL url = new URL("https://graph.facebook.com/" + id + "/picture?type=small");

                            connection = (HttpsURLConnection)url.openConnection();
                            // The static call turns on redirect following for later connections;
                            // the instance call does so for this one, so decodeStream reads the
                            // final response.
                            HttpURLConnection.setFollowRedirects(true);
                            connection.setInstanceFollowRedirects(true);
                            // decodeStream returns null for data it cannot decode, which leaves
                            // the picture blank.
                            final Bitmap b = BitmapFactory.decodeStream(connection.getInputStream());

                            // views may only be touched on the UI thread
                            profile_pic.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The boxed id is compared with equals against the Long tag
                                    // set in bindView.
                                    if (Long.valueOf(id).equals(profile_pic.getTag()))
                                        profile_pic.setImageBitmap(b);
                                }
                            });

                        } catch (Exception e) {
                            Log.e("PickFriendsActivity", ""+e);
                        } finally {
                            // closes the picture's stream too
                            if (connection != null)
                                connection.disconnect();
                        }
                    }
                };
                thread.start();
            }
            catch (Exception e) {
                Log.e("PickFriendsActivity", ""+e);

            }


        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PickFriendsActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_friends_activity);

        // The manager must exist before the login button registers with it, and onActivityResult
        // forwards to it.
        callbackManager = CallbackManager.Factory.create();
        mSelected = new HashSet<>();

        LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }

        });

        AccessToken token = AccessToken.getCurrentAccessToken();

        // GraphRequest delivers this callback on the main thread, so the list can be set up
        // directly.
        GraphRequest request = new GraphRequest(token, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                try {
                    // A fresh adapter is built for every response. The layout resource given here
                    // is never inflated, because getView inflates group_member_row.
                    ArrayAdapter<JSONObject> adapter = new FaceFriendAdapter(PickFriendsActivity.this, android.R.layout.simple_spinner_item);

                    // The response's data array holds one object per friend, each with the id and
                    // name fields that bindView reads.
                    JSONArray arr = response.getJSONObject().getJSONArray("data");
                    for (int i = 0; i < (arr.length()); i++)
                    {
                        adapter.add(arr.getJSONObject(i));
                    }

                    ListView listView = (ListView) findViewById(R.id.friend_picker);
                    listView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        request.executeAsync();

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
    }

    public void onOK(View v) {
        ArrayList<JSONObject> list = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.friend_picker);
        // Positions are read in hash order, so the list may not follow the on-screen order.
        for (Integer i : mSelected) {
            list.add((JSONObject) listView.getAdapter().getItem(i));
        }
        SharingManager.selectedFacebookFriends = list;
        // The result intent is null; the caller gets the selection through the static field set
        // above.
        setResult(RESULT_OK,null);
        PickFriendsActivity.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            PickFriendsActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PickFriendsActivity", "onActivityResult("+requestCode+")");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onStart() {
    	Log.d("PickFriendsActivity", "onStart()");
        super.onStart();
        App.setCurrentActivity(getLocalClassName());
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row is the checkbox's grandparent, which matches the nesting in group_member_row.
        // Changing that layout breaks this lookup.
        ViewGroup checkboxParent = (ViewGroup)buttonView.getParent();
        ViewGroup row = (ViewGroup)checkboxParent.getParent();
        // The tag is the Integer that bindView stored, unboxed here.
        final int position = (int)row.getTag();

        if(isChecked){
            mSelected.add(position);
        }else{
            // Set has no remove(int), so the position is boxed and removed as a value.
            mSelected.remove(position);
        }
	}
}
