/*
 * Lets the user edit one chat group's settings: it shows the group's stored name, picture and two
 * flag checkboxes read from the contact database, writes flag changes back at once, and saves a
 * renamed group when the back key is pressed. A new picture comes either from the camera or from
 * the gallery; both paths end in onActivityResult, which decodes the image and hands it to
 * handleNewProfileImage to crop, save as a JPEG file, record in the database and upload on a
 * background thread. Camera and gallery launches are retried from onRequestPermissionsResult once
 * a missing runtime permission is granted. Leaving the group sends a group message to the group's
 * members.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misatix.android.bothermenotes.XMPPTransfer.GroupMember;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GroupPreferencesActivity extends Activity {
    /**
     * Group's user id taken from the launching intent; every database read and write and every
     * group message in this activity is keyed by it.
     */
    private String groupId;
    /**
     * Bit set cached from contact-database field 19; bit 2 backs the hideSendOptions checkbox and
     * bit 4 the keepPrivate checkbox.
     */
    private int groupFlags = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Records this activity's class name in App each time it becomes visible.
        App.setCurrentActivity(this.getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        String groupName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
        groupFlags = XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);

        // With no stored name the field shows a fallback built from the livingGroup string plus
        // "X"; the stored name is then null or empty, which onKeyDown treats as changed when back
        // is pressed.
        if (groupName == null || groupName.length() == 0)
            groupName = getString(R.string.livingGroup) + "X";
        setContentView(R.layout.group_pref);

        // Do not show soft keyboard at start up
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ImageView profilePic = findViewById(R.id.profilePicture);
        Uri imageURI = XMPPTransfer.getContactImageURIbyUserid(groupId);
        // No stored image URI, or Uri.EMPTY, means the group has no picture yet, so the bundled
        // group icon is shown.
        if (imageURI == null || imageURI.equals(Uri.EMPTY)) {
            //Default Pic
            profilePic.setImageResource(R.drawable.user_group);
        }
        else {
            // Any failure while loading the stored image is swallowed, leaving whatever the layout
            // already shows.
            try {
                profilePic.setImageURI(imageURI);
            } catch (Throwable e) {
            }
        }

        TextView groupNameText = findViewById(R.id.groupName);
        groupNameText.setMaxLines(1);
        groupNameText.setText(groupName);

        CheckBox checkBox = findViewById(R.id.hideSendOptions);
        checkBox.setPadding(15, 15, 15, 15);
        // Checked when bit 2 is set in the cached flags.
        checkBox.setChecked((groupFlags & 2) > 0);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Clears bit 2 and sets it again only when checked, leaving bit 4 intact; e.g.
                // flags 6 unchecked gives 6 & 0xfffd = 4, and the whole value is then written back
                // to field 19.
                groupFlags &= 0xfffd;
                if (isChecked)
                    groupFlags |= 2;
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
            }
        });

        checkBox = findViewById(R.id.keepPrivate);
        checkBox.setPadding(15, 15, 15, 15);
        checkBox.setChecked((groupFlags & 4) > 0);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern for bit 4: flags 6 unchecked gives 6 & 0xfffb = 2, checked again
                // gives 6.
                groupFlags &= 0xfffb;
                if (isChecked)
                    groupFlags |= 4;
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
            }
        });

    }

    /**
     * Makes sure the bothermenotes folder exists and removes a leftover group_temp.jpg before
     * offering the two picture sources.
     */
    public void onProfilePic(View view) {
        // create target directory if not there
        String dir = DataAdapter.getBestSdcard() + File.separator + "bothermenotes";
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        File ftmp = new File(dir + File.separator + "group_temp.jpg");
        if (ftmp.exists())
            ftmp.delete();

        IconContextMenu cm = new IconContextMenu(this);
        cm.addItem(R.string.createPhoto, R.drawable.camera, 2392001);
        cm.addItem(R.string.chooseImage, R.drawable.imageedit, 2392002);
        cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
                // The action tags given to addItem come back here, so 2392002 starts the gallery
                // picker and 2392001 the camera.
                if (menuId == 2392002) {
                    tryToSelectImage();
                }
                else if (menuId == 2392001) {
                    tryToShootPicture();
                }
            }
        });
        Dialog dia = cm.createMenu(getString(R.string.yourProfilePic), 0);
        dia.show();
    }

    /**
     * Request code shared by both camera-related permission requests, so
     * onRequestPermissionsResult routes either answer back to tryToShootPicture.
     */
    private static final int CALLBACK_CAMERA_PERMISSION_REQUEST = 78946123;
    void tryToShootPicture() {
        // On Android 6 and later the permissions are asked one at a time: camera first, then
        // storage. Each grant re-enters this method through onRequestPermissionsResult, so two
        // grants in a row lead to the camera; a denial ends the chain silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, CALLBACK_CAMERA_PERMISSION_REQUEST);
                return;
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CALLBACK_CAMERA_PERMISSION_REQUEST);
                return;
            }
        }

        // Creates an empty JPEG entry in the external media store; the camera app writes its
        // picture into that entry via EXTRA_OUTPUT.
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Kept in App rather than in this activity so the URI is still at hand when result 1905
        // arrives; if the insert returns null no camera is started.
        App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (App.mCameraTempUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
            try {
                // Result code 1905 is matched in onActivityResult; a failure to start the camera
                // app is only logged.
                startActivityForResult(intent, 1905);
            } catch (Exception e) {
                Log.d("GroupPreferencesAct", "tryToShootPicture: " + e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CALLBACK_CAMERA_PERMISSION_REQUEST:
                // Each request asks for a single permission, so only the first result is checked;
                // on grant the same start method runs again and re-checks everything.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToShootPicture();
                }
                break;
            case CALLBACK_SELECT_IMAGE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToSelectImage();
                }
                break;
        }
    }


    /**
     * Request code that routes a granted storage permission back to tryToSelectImage.
     */
    private static final int CALLBACK_SELECT_IMAGE_PERMISSION_REQUEST = 78946125;
    void tryToSelectImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CALLBACK_SELECT_IMAGE_PERMISSION_REQUEST);
                return;
            }
        }

        // Opens a picker over the external image collection; the chosen item's URI returns as
        // result 1901.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, 1901);
        } catch (Exception e) {
            Log.d("GroupPreferencesAct", "tryToSelectImage(): " + e);
        }
    }

    public void onEditMembers(View view) {
        Intent intent = new Intent(this, GroupMemberActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("selectMembers", false);
        // Opens the member list for this group with selectMembers set to false.
        startActivityForResult(intent, 1906);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GroupPreferencesAct", "onActivityResult(" + requestCode + ")");
        switch (requestCode) {
            case 1901:
                // Gallery path: the picked content URI is resolved to a file path through the
                // media store DATA column.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage == null) {
                        return;
                    }
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null) {
                        Log.d("GroupPreferencesAct", "Error getting image: " + selectedImage);
                        return;
                    }
                    // On an empty cursor moveToFirst fails and the getString below throws
                    // CursorIndexOutOfBoundsException, which is caught and ends the handling.
                    cursor.moveToFirst();
                
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = null;
                    if (columnIndex != -1) {
                        try {
                            filePath = cursor.getString(columnIndex);
                        } catch (CursorIndexOutOfBoundsException e) {
                            Log.d("GroupPreferencesAct", "Error getting image: " + selectedImage);
                            cursor.close();
                            return;
                        }
                    }
                    cursor.close();

                    // A null result is left to handleNewProfileImage, which skips saving for a
                    // null bitmap but still refreshes the picture view.
                    Bitmap bmp = App.decodeFile(filePath, 96);
                    handleNewProfileImage(bmp);
                }
                break;
            case 1905:
                // Camera path: the file path of the media-store entry created in tryToShootPicture
                // is looked up and decoded.
                if (resultCode == RESULT_OK) {
                    Bitmap bmp = null;
                    String filePath = null;
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    if (App.mCameraTempUri != null) {
                        Cursor cursor = getContentResolver().query(App.mCameraTempUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                filePath = cursor.getString(columnIndex);
                            }

                            cursor.close();
                            bmp = App.decodeFile(filePath, 96);

                            if (bmp != null) {
                                // Handle orientation issues
                                ExifInterface ei;
                                try {
                                    ei = new ExifInterface(filePath);
                                    // A missing orientation tag yields -1.
                                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                                    // Only 90, 180 and 270 degree tags add a rotation; other
                                    // non-normal values, including the -1 default, give an
                                    // identity matrix, so createBitmap just copies the image.
                                    if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                                        Matrix matrix = new Matrix();

                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                                            matrix.postRotate(90);
                                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                                            matrix.postRotate(180);
                                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                                            matrix.postRotate(270);

                                        // With filter true the rotated copy is smoothed; for 90 or
                                        // 270 its width and height swap, e.g. 128x96 becomes
                                        // 96x128.
                                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                                    }
                                } catch (IOException e) {
                                    Log.d("GroupPreferencesAct", "doInBackground(): " + e);
                                    // An unreadable EXIF block discards the image entirely, so
                                    // nothing is saved.
                                    bmp = null;
                                }
                            }

                            // Called even with a null bitmap so the view is refreshed from the
                            // stored URI.
                            handleNewProfileImage(bmp);
                        }
                    }
                }
                break;
        }
    }
    
    /**
     * Crops to a centred square, stores it as groupId plus ".jpg" under the bothermenotes folder,
     * records that file name in contact field 9 and uploads the bytes; a null bitmap skips all of
     * this and only reloads the view.
     */
    void handleNewProfileImage(Bitmap bmp) {
        // Cut image proportions to square
        if (bmp != null) {
            if (bmp.getWidth() > bmp.getHeight()) {
                // Landscape keeps a height-sized square from the middle; for 160x96 the left edge
                // is 80 - 48 = 32, giving 96x96.
                bmp = Bitmap.createBitmap(bmp, bmp.getWidth() / 2 - bmp.getHeight() / 2, 0, bmp.getHeight(), bmp.getHeight());
            } else if (bmp.getWidth() < bmp.getHeight()) {
                // Portrait: for 96x128 the top edge is 64 - 48 = 16, giving 96x96; square images
                // pass through unchanged.
                bmp = Bitmap.createBitmap(bmp, 0, bmp.getHeight() / 2 - bmp.getWidth() / 2, bmp.getWidth(), bmp.getWidth());
            }
        }
        
        // save as image with groupId+.jpg
        if (bmp != null) {
            String dir = DataAdapter.getBestSdcard() + File.separator + "bothermenotes";
            String fileName = dir + File.separator + groupId + ".jpg";
            File f = new File(fileName);
            // An earlier picture of this group is removed so the new JPEG replaces it.
            if (f.exists())
                f.delete();

            try {
                FileOutputStream out = new FileOutputStream(f);
                bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
                // JPEG quality 90; write errors are only printed, leaving the file empty or
                // missing, and the size check below then skips the database update and upload.
                bmp.compress(CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // read the saved file and store its name in the contact db
            int sz = (int) f.length();
            // The file is read back so the upload carries the compressed bytes written to disk.
            if (sz > 0) {
                byte[] buffer = new byte[sz];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                    buf.read(buffer, 0, buffer.length);
                    buf.close();
                    // Stores only the file name, not a full path.
                    XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupId + ".jpg", 9);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                final ByteBuffer buf = ByteBuffer.wrap(buffer);
                // now send to NOS
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The upload runs on its own thread so network work stays off the UI
                        // thread; the buffer is wrapped into a final ByteBuffer so the runnable
                        // can capture it.
                        XMPPTransfer.sendGroupImageToNOS(buf, groupId);
                    }
                }).start();
            }
        }
        Uri imageURI = XMPPTransfer.getContactImageURIbyUserid(groupId);
        if (imageURI != null) {
            ImageView pic = findViewById(R.id.profilePicture);
            // Clearing the URI first makes ImageView reload, since setting the same URI again
            // would otherwise be ignored and the old image would stay.
            pic.setImageURI(null);
            try {
                pic.setImageURI(imageURI);
            } catch (Throwable e) {
            }
        }
            
    }
    
    /**
     * Fetches the current members through a new XMPPTransfer for the stored phone number and sends
     * them a group message whose third argument is the local user's XMPP id, with no name or
     * payload, then shows a confirmation toast.
     */
    public void onLeaveGroup(View view) {
        XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
        GroupMember[] users = xmpp.getChatGroupUsers(groupId);
        List<String> list = new ArrayList<String>();
        for (GroupMember m : users) {
            list.add(m.userid);
        }
        String[] groupUserNames = list.toArray(new String[list.size()]);
        xmpp.SendGroupXMPPMsg(groupId, groupUserNames, App.XMPPGlobals.getMyXmppUserid(), null, null);
        Toast t = Toast.makeText(App.getContext(), getResources().getString(R.string.groupLeft), Toast.LENGTH_LONG);
        t.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: compares the edited name, with forbidden characters removed, to the stored
        // one; a null or empty stored name counts as changed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String oldName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
            EditText text = findViewById(R.id.groupName);
            String newName = XMPPTransfer.removeForbiddenChars(text.getText().toString());
            if (!newName.equals(oldName)) {
                // Save new name to DB
                XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, newName, 2);
                // Send update only if group is not private
                groupFlags = XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
                // Flags are re-read from field 19 before the check; only when bit 4, set by the
                // keepPrivate checkbox, is clear do the members get a "nameChanged" message
                // carrying the new name and groupId plus ".enc".
                if ((groupFlags & 4) == 0) {
                    XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
                    GroupMember[] users = xmpp.getChatGroupUsers(groupId);
                    List<String> list = new ArrayList<String>();
                    for (GroupMember m : users) {
                        list.add(m.userid);
                    }
                    String[] groupUserNames = list.toArray(new String[list.size()]);
                    String encData = groupId + ".enc";
                    xmpp.SendGroupXMPPMsg(groupId, groupUserNames, "nameChanged", newName, encData);
                }
            }
        }
        // Always passed on, so back still closes the activity after any save.
        return super.onKeyDown(keyCode, event);
    }
}
