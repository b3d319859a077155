/*
 * Adapter for a fixed strip of nine file actions, each shown as an icon with a text label. The
 * count comes from mImageIds, and getItem and getItemId return the position itself. getView takes
 * the icon from mImageIds by position and the label from a switch on the same position.
 */
package com.garnoria.absolute.system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class system_image_adapter extends BaseAdapter {
    int mGalleryItemBackground;
	
	//Define the custom icons for user interface
	private final int 
		IMAGE_ADAPTER_CREATE_NEW_FILE=0,
		IMAGE_ADAPTER_CREATE_NEW_FOLDER=1,
		IMAGE_ADAPTER_DELETE_FILES=2,
		IMAGE_ADAPTER_COPY_FILES=3,
		IMAGE_ADAPTER_MOVE_FILES=4,
		IMAGE_ADAPTER_PASTE_FILES=5,
		IMAGE_ADAPTER_VIEW_CLIPBOARD=6,
		IMAGE_ADAPTER_EMAIL_FILES=7,
		IMAGE_ADAPTER_COMPRESS_FILES=8;
	
    private Context mContext;
 
    /**
     * Order matches the position constants 0 to 8 above, so one index selects both an icon and its
     * label; a new icon also needs a label case, or its label is left unset.
     */
    private Integer[] mImageIds = {
    		R.drawable.system_list_item_image_create_new_file,
    		R.drawable.system_list_item_image_create_new_folder,
    		R.drawable.system_list_item_image_delete_files,
    		R.drawable.system_list_item_image_copy_file,
    		R.drawable.system_list_item_image_move_file,
    		R.drawable.system_list_item_image_paste_files,
    		R.drawable.system_list_item_image_view_clipboard,
    		R.drawable.system_list_item_image_email_files,
    		R.drawable.system_list_item_image_compress
    };
    
    private LayoutInflater mInflater;
    
    public system_image_adapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    
    public int getCount() {
        return mImageIds.length;
    }
    
    /**
     * Returns the position itself, so callers tell actions apart by index.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {    	
        // convertView is not used, so each call inflates a new row.
        View view = mInflater.inflate(R.layout.system_file_browser_gallery_list_item, null);
        ImageView imageView = (ImageView)view.findViewById(R.id.system_file_browser_gallery_list_item_imageview);
        TextView textView = (TextView)view.findViewById(R.id.system_file_browser_gallery_list_item_textview);
        imageView.setImageResource(mImageIds[position]);
        // FIT_XY stretches the icon to the ImageView's bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        
		// getCount keeps position within 0 to 8, so every position reaches one of these cases.
		switch(position){
			case IMAGE_ADAPTER_CREATE_NEW_FILE:
				textView.setText("new file");
				break;
			case IMAGE_ADAPTER_CREATE_NEW_FOLDER:
				textView.setText("new directory");
				break;
			case IMAGE_ADAPTER_DELETE_FILES:
				textView.setText("delete");
				break;
			case IMAGE_ADAPTER_COPY_FILES:
				textView.setText("copy");
				break;
			case IMAGE_ADAPTER_MOVE_FILES:
				textView.setText("move");
				break;
			case IMAGE_ADAPTER_PASTE_FILES:
				textView.setText("paste");
				break;
			case IMAGE_ADAPTER_VIEW_CLIPBOARD:
				textView.setText("view clipboard");
				break;
			case IMAGE_ADAPTER_EMAIL_FILES:
				textView.setText("email");
				break;
			case IMAGE_ADAPTER_COMPRESS_FILES:
				textView.setText("zip");
				break;
        }
        
        return view;
    }
}
