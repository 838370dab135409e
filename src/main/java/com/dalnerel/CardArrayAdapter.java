/*
 * Feeds card rows into a list view, keeping its own list of cardItem objects next to the base
 * adapter's storage, and answers count and item lookups from that list alone. Each row is inflated
 * from item_card once and then reused through a holder kept in the view's tag. Title and type text
 * come straight from the item. The logo is read as a PNG from an Imagenes subfolder under the work
 * folder named in shared preferences, and the "no" drawable is shown when there is no image name
 * or no file.
 */
package com.dalnerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.cardItem;
import com.alderix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<cardItem> {
    private static String name = "Tai-Survey";
    /**
     * Static and reassigned by every constructor, so all adapters read the preferences obtained
     * through the most recently built one.
     */
    private static SharedPreferences objSharedPreferences;
    /**
     * getCount and getItem read only this list, so this list decides which rows exist and in what
     * order.
     */
    private List<cardItem> cardList = new ArrayList<cardItem>();

    /**
     * Caches the three child views so a recycled row skips findViewById.
     */
    static class cardViewHolder{
        TextView
                txtTitle,
                txtTipo;
        ImageView
                imgLogo;
    }

    public CardArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        objSharedPreferences = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void add(cardItem object) {
        cardList.add(object);
        // Also stores the item in ArrayAdapter's own storage, which notifies observers so the list
        // redraws.
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.cardList.size();
    }

    @Override
    public cardItem getItem(int index) {
        return this.cardList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        cardViewHolder objViewHolder;

        // A null convertView means there is no recycled row to reuse, so a new one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_card, parent, false);
            objViewHolder = new cardViewHolder();

            objViewHolder.txtTitle = convertView.findViewById(R.id.txtTitle);
            objViewHolder.txtTipo = convertView.findViewById(R.id.txtTipo);
            objViewHolder.imgLogo = convertView.findViewById(R.id.imgLogo);

            // Storing the holder as the tag lets a recycled row take the else branch below.
            convertView.setTag(objViewHolder);
        }
        else {
            objViewHolder = (cardViewHolder) convertView.getTag();
        }

        cardItem objcardItem = getItem(position);

        objViewHolder.txtTitle.setText(objcardItem.getSurvey());
        objViewHolder.txtTipo.setText(objcardItem.getType());
        // An empty string or "NO" means no image, and "NO" is the image column's default in the
        // Apps table.
        if (objcardItem.getImage() != null && !objcardItem.getImage().equals("") && !objcardItem.getImage().equals("NO")) {
            // With folder "Surveys" and image "logo" this resolves to <external
            // storage>/Surveys/Imagenes/logo.png, and an empty folder preference gives
            // /Imagenes/logo.png under the storage root.
            File objFile = new File(Environment.getExternalStorageDirectory(), objSharedPreferences.getString("PREF_KEY_FOLDER", "") + "/" + "Imagenes" + "/" + objcardItem.getImage() + ".png");

            if (objFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(objFile.getAbsolutePath());

                objViewHolder.imgLogo.setImageBitmap(myBitmap);
            }
            else{
                // The fallback drawable is looked up by the name "drawable/no" at run time rather
                // than by a compiled resource id.
                Drawable drawable = getContext().getResources().getDrawable(getContext().getResources().getIdentifier("drawable/" + "no", null, getContext().getPackageName()));

                objViewHolder.imgLogo.setImageDrawable(drawable);
            }
        }
        else{
            Drawable drawable = getContext().getResources().getDrawable(getContext().getResources().getIdentifier("drawable/" + "no", null, getContext().getPackageName()));

            objViewHolder.imgLogo.setImageDrawable(drawable);
        }

        return convertView;
    }
}
