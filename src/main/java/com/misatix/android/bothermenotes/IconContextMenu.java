package com.misatix.android.bothermenotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Implementation of a ContextMenu object that uses an icon-labelled list as the
 * visual representation.
 * 
 */
public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
   private Context parentActivity = null;
   private IconMenuAdapter menuAdapter = null;
   private IconContextMenuOnClickListener clickHandler = null;

   /**
    * Constructor.
    * 
    * @param parent
    *           The parent Activity
    */
   public IconContextMenu(Context parent) {
      parentActivity = parent;
      // One adapter holds the items for every dialog created from this menu, in the order they
      // were added.
      menuAdapter = new IconMenuAdapter(parentActivity);
   }

   /**
    * Add a menu item to the end of the menu.
    * 
    * @param textResourceId
    *           String resource id
    * @param imgResourceId
    *           image resource Id
    * @param actionTag
    *           Tag object used to identify the action
    */
   public void addItem(int textResourceId, int imgResourceId, int actionTag) {
      // The label is resolved to a string now, so the item keeps that text for its lifetime.
      Resources res = parentActivity.getResources();
      menuAdapter.addItem(new IconContextMenuItem(res, textResourceId, imgResourceId, actionTag));
   }
   
   public void addItem(String text, int imgResourceId, int actionTag) {
      Resources res = parentActivity.getResources();
      menuAdapter.addItem(new IconContextMenuItem(res, text, imgResourceId, actionTag));
   }

   /**
    * Set the callback that will be called when a menu item is clicked.
    * 
    * @param listener
    *           The implementation of the listener that will be notified.
    */
   public void setOnClickListener(IconContextMenuOnClickListener listener) {
      clickHandler = listener;
   }

   /**
    * Create the menu Dialog. Instantiate the Dialog with the provided Icon and
    * Title.
    * 
    * @param menuTitle
    *           The title to display in the Dialog
    * @param menuIcon
    *           The icon to display in the Dialog title bar
    * @return The created Dialog
    */
   public Dialog createMenu(String menuTitle, int menuIcon) {
      // A null or empty title and an icon of 0 are left out of the dialog.
      AlertDialog.Builder menuDialogBuilder = new AlertDialog.Builder(parentActivity);
      // Display as Dialog title
      if (menuTitle != null && menuTitle.length() > 0) {
    	  menuDialogBuilder.setTitle(menuTitle);
      }
      if (menuIcon != 0)
    	  menuDialogBuilder.setIcon(menuIcon);

      menuDialogBuilder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
            // Dialog Click handler
            IconContextMenuItem menuItem = (IconContextMenuItem) menuAdapter.getItem(item);
            // With no listener a click only closes the dialog.
            if (clickHandler != null) {
            	clickHandler.onClick(menuItem.actionTag);
            }
         }
      });
	  menuDialogBuilder.setInverseBackgroundForced(true);
      // Create dialog
      Dialog aDlg = menuDialogBuilder.create();
      // Define Listener
      aDlg.setOnCancelListener(this);
      aDlg.setOnDismissListener(this);
      return aDlg;
   }

   public interface IconContextMenuOnClickListener {
      public void onClick(int actionTag);
   }

   @Override
   public void onCancel(DialogInterface arg0) {
       // Cancel also dismisses explicitly; any exception from that is ignored.
       try {
    	   arg0.dismiss();
       }
       catch (Exception e) {
    	   
       }
   }

   @Override
   public void onDismiss(DialogInterface arg0) {
   }

   /**
    * An adapter used for displaying a list of icons with text labels in a
    * context menu
    */
   protected class IconMenuAdapter extends BaseAdapter {
      private Context context = null;
      private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

      /**
       * Contstructor
       * 
       * @param context
       */
      public IconMenuAdapter(Context context) {
         this.context = context;
      }

      /**
       * Add a new menu item.
       * 
       * @param aItem
       *           The menu item view to add
       */
      public void addItem(IconContextMenuItem aItem) {
         mItems.add(aItem);
      }

      @Override
      public int getCount() {
         return mItems.size();
      }

      @Override
      public Object getItem(int position) {
         return mItems.get(position);
      }

      @Override
      public long getItemId(int position) {
         // The id is the actionTag, not the position.
         return ((IconContextMenuItem) getItem(position)).actionTag;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         IconContextMenuItem item = (IconContextMenuItem) getItem(position);
         Resources res = parentActivity.getResources();

         // Styling is applied only when a view is created; recycled views keep it, and only tag,
         // text and icon are rebound below.
         if (convertView == null) {
            TextView text = null;
           	text = new TextView(this.context);
           	convertView = text;

            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Set padding
            text.setPadding((int) toPixel(res, 10), (int) toPixel(res, 10), (int) toPixel(res, 10), (int) toPixel(res, 10));

    		text.setGravity(Gravity.CENTER_VERTICAL);
    		// A bare size is taken as sp, so it follows the user's font scale.
    		text.setTextSize(18);
    		text.setCompoundDrawablePadding((int) toPixel(res, 14));
         }
         TextView text = ((TextView) convertView);
         text.setTag(item);
         text.setText(item.text);
    	   // A null image leaves the row without an icon.
    	   text.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
         return convertView;
      }

      /**
       * Helper for converting dp to device pixels.
       * 
       * @param res
       *           The Resources object
       * @param dp
       *           The dp value
       * @return A float pixel value
       */
      private float toPixel(Resources res, int dp) {
         return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
      }

   }

   /**
    * An item descriptor for an item in the menu.
    */
   protected class IconContextMenuItem {
      public final CharSequence text;
      public final Drawable image;
      public final int actionTag;

      public IconContextMenuItem(Resources res, int textResourceId, int imageResourceId, int actionTag) {
         text = res.getString(textResourceId);
         // -1 is the value for "no icon".
         if (imageResourceId != -1)
            image = res.getDrawable(imageResourceId);
         else
            image = null;
         this.actionTag = actionTag;
      }
      
      public IconContextMenuItem(Resources res, String text, int imageResourceId, int actionTag) {
          this.text = text;
          if (imageResourceId != -1)
             image = res.getDrawable(imageResourceId);
          else
             image = null;
          this.actionTag = actionTag;
       }
   }

}
