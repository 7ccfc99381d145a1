/*
 * Shows a list of StatusItem cards, each with an optional network image and buttons to copy the
 * text, share to one fixed package, share through a chooser, or save the image. onCreateViewHolder
 * inflates a card and attaches every click listener once. The listeners read the item at the
 * holder's current adapter position when tapped, so a recycled card acts on the item it now shows.
 * onBindViewHolder only loads the image and toggles button visibility. Image actions go through
 * shareImage, which needs the storage permission from requestStoragePermission, then writes the
 * displayed bitmap to a JPEG and saves or shares it.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.valvavio.FeelMyLoveMarathi.Activities.ImgActivity;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.permissions.PermissionCallback;
import com.valvavio.FeelMyLoveMarathi.permissions.PermissionHelper;
import com.valvavio.FeelMyLoveMarathi.widgets.FeedImageView;
import com.valvavio.FeelMyLoveMarathi.widgets.WPTextView;
import com.valvavio.hindiStatus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DoubleCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for resources, the clipboard, starting activities, toasts and the permission request.
     * That request casts it to AppCompatActivity, so the adapter must be built with such an
     * activity.
     */
    private final Context context;
    /**
     * Backs getItemCount and every lookup by position, so changes to it must be reported to the
     * adapter before rows are bound or tapped.
     */
    private List<StatusItem> items;
    /**
     * Shared loader taken from the application singleton and handed to FeedImageView.setImageUrl;
     * fetched again at bind time if it is still null.
     */
    ImageLoader imageLoader;
    int bindCount = 1;
    private PermissionHelper.PermissionRequest permissionRequest;


    public DoubleCardAdapter(Context context, List<StatusItem> items) {
        this.context = context;
        this.items = items;
        imageLoader = ApplicationContext.getInstance().getImageLoader();
    }

    /**
     * Records the grant in the private "permission_prefs" file under the key "PermiGrant". The
     * permission argument is not stored, so every grant writes the same entry; commit() writes
     * synchronously on the calling thread.
     */
    private void savePermissionGranted(final String permission) {
        SharedPreferences preferences = context.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt("PermiGrant", 99);
        prefEditor.commit();
    }

    private void onPermissionDenied(final String permission) {

    }

    private int getColor(final int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 rows instead of throwing.
        return (null != items ? items.size() : 0);
    }

    /**
     * viewType is ignored, so every row uses the double_layout_card layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        final DoubleCardViewHolder holder;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.double_layout_card, viewGroup, false);
        holder = new DoubleCardViewHolder(v);

        // Opens the full-screen image for this card. The timestamp passed as fileName is the same
        // value that shareImage uses to name the saved JPEG.
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());

                Intent intent = new Intent(context, ImgActivity.class);
                // ImgActivity reads the selected item from these static fields
                ImgActivity.imageUrl = item.getImageUrl();
                ImgActivity.fileName = item.getTimestamp();
                ImgActivity.caption = item.getText();
                context.startActivity(intent);
            }
        });
        // The grey placeholder is set once per holder; onBindViewHolder never resets it and only
        // hands a new URL to the image view.
        holder.feedImage.setImageDrawable(new ColorDrawable(getColor(R.color.grey_lighten_30)));

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the item's full text. onBindViewHolder shows this button for text-only
                // items and for image items whose text is longer than 50 characters.
                StatusItem item = items.get(holder.getAdapterPosition());
                try {
                    String text = item.getText();
                    // Before Honeycomb only the older text ClipboardManager exists; later versions
                    // take the text as a plain-text ClipData labelled "label".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", text);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Any failure here is only printed, and no toast appears.
                    e.printStackTrace();
                }
            }


        });


        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // The item counts as text-only when its image URL is null or empty. The null test
                // runs before isEmpty(), so the later calls never see null. Text-only items go as
                // plain text straight to one fixed package, with no chooser.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.setPackage("com.whatsapp");
                    String text = item.getText();
                    // Removes every '#', so "Good #morning #love" becomes "Good morning love".
                    String msgText = text.replace("#", "");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);

                    // If the target package is not installed, ActivityNotFoundException is
                    // swallowed and the tap does nothing visible.
                    try {
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException ex) {
                    }

                    return;
                }
                // Image items go through shareImage with shareType 1, which sends the saved JPEG
                // to the same fixed package.
                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 1);


            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // Text-only items go, with '#' kept, to any app through a chooser titled with
                // app_name. Image items use shareType 2.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String text = item.getText();
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));

                    return;
                }

                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 2);


            }
        });


        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());

                // Only image items can be saved. This check matters little here because
                // onBindViewHolder already hides the save button on text-only cards.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    return;
                }

                // shareType 3 writes the JPEG and shows a saved toast without sharing.
                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 3);

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindCount++;
        final DoubleCardViewHolder viewHolder = (DoubleCardViewHolder) holder;


        StatusItem item = items.get(position);


        try {

            // Covers a loader that was still null when the adapter was built.
            if (imageLoader == null) imageLoader = ApplicationContext.getInstance().getImageLoader();

            // The click handlers' text-only test, negated: a non-empty URL marks an image card.
            if (!(item.getImageUrl() == null || item.getImageUrl() == "" || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase(""))) {
                viewHolder.saveButton.setVisibility(View.VISIBLE);


                viewHolder.feedImage.setImageUrl(item.getImageUrl(), imageLoader);
                viewHolder.feedImage.setVisibility(View.VISIBLE);


                // On image cards, text of 50 characters or fewer hides copy and 51 or more shows
                // it. Text-only cards always show copy.
                if (item.getText().length() <= 50) {
                    viewHolder.copyButton.setVisibility(View.GONE);
                } else {
                    viewHolder.copyButton.setVisibility(View.VISIBLE);
                }


            } else {
                viewHolder.feedImage.setVisibility(View.GONE);
                viewHolder.saveButton.setVisibility(View.GONE);
                viewHolder.copyButton.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {

            // If anything throws, for example getText() returning null before length(), the trace
            // is printed and the views keep their earlier visibility, possibly from another item.
            ex.printStackTrace();
        }
    }

    /**
     * Starts a WRITE_EXTERNAL_STORAGE request through PermissionHelper with request code 2 on
     * every call, even when the permission is already held. The granted callback stores the grant
     * in preferences.
     */
    private boolean requestStoragePermission() {

        permissionRequest = PermissionHelper.with((android.support.v7.app.AppCompatActivity) context)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        savePermissionGranted("Storage");
                        return true;
                    }
                })
                .onDenied(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        onPermissionDenied("Storage");
                        return false;
                    }
                })
                .request(2);

        // The request is asynchronous, so the caller goes on only when the permission is already
        // held; otherwise the user taps again once it is granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the card's bitmap as JPEG to a folder named after appNameEnglish on external storage,
     * asks the media scanner to index it, then shares it unless shareType == 3. The caption and msg
     * arguments are not used.
     */
    public boolean shareImage(ImageView image, String name, String caption, String msg, int shareType) {
        // Returns false without writing anything while the permission is not held.
        if (!requestStoragePermission()) return false;

        boolean bmpSaved = true;
        File file = null;
        try {
            // The cast fails, and the outer catch takes over, while the card still shows the grey
            // ColorDrawable placeholder set at creation. That means sharing before the image has
            // loaded ends in that catch, which tells the user the image is still downloading.
            Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A BitmapDrawable without a bitmap skips the write, and file stays null for the share
            // step below.
            if (bmp != null) {
                // Quality 100 is the highest JPEG quality setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File directory = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish));
                if (!directory.exists()) {
                    new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish) + "/").mkdirs();
                }
                // The name is doubled, so a timestamp of "1500" gives "15001500.jpg". The same
                // item always maps to the same file.
                String imageName = name + name + ".jpg";

                //create jpg in local storage for share on whatsapp
                file = new File(new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish) + "/"), imageName);
                // Deleting the old file first makes a repeated save or share of an item overwrite
                // its earlier JPEG.
                if (file.exists())
                    file.delete();
                try {
                    // An IOException from opening, writing or flushing goes to the catches below,
                    // which log it and return false before any share.
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes.toByteArray());
                    fos.flush();
                    fos.close();

                    // Adds a MediaStore row that holds only a title and a MIME type.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "title");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent;
                    // KitKat and later ask the media scanner to scan this one file; older versions
                    // send ACTION_MEDIA_MOUNTED with a file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        context.sendBroadcast(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file));
                        context.sendBroadcast(intent);
                    }


                    // Only a save (shareType 3) gets the saved toast; shares open a chooser
                    // instead.
                    if (shareType == 3)
                        Toast.makeText(context, "Image Saved to " + context.getString(R.string.appNameEnglish), Toast.LENGTH_SHORT).show();


                } catch (FileNotFoundException exception) {
                    bmpSaved = false;
                    Log.i("TextNS", "img error");
                    return bmpSaved;
                } catch (IOException ex) {
                    bmpSaved = false;
                    Log.i("TextNS", "img error");
                    return bmpSaved;
                }
            }

            // shareType 1 limits the intent to one fixed package but still wraps it in a chooser,
            // and 2 leaves the target open. Any other value except 3 builds the intent but starts
            // nothing.
            if (shareType != 3) {

                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority is the runtime package name plus a fixed suffix, and it must
                    // match the FileProvider declared in the manifest. A mismatch, or a file
                    // outside the provider's configured paths, makes getUriForFile throw into the
                    // catch below.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider", file);

                    // The app's short link goes along as text with the image.
                    share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.appShortLink));

                    if (shareType == 1) {
                        share.setPackage("com.whatsapp");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)));


                    }
                    if (shareType == 2) {
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)));

                    }
                } catch (Exception e) {

                    // Any failure while building or starting the share shows this toast, not only
                    // an image that is still loading.
                    Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                }


            }
        } catch (Exception ex) {

            ex.printStackTrace();
            Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
            // Only this outer catch and the write failures make the result false; a failure caught
            // by the inner share catch still returns true. The click handlers ignore the result.
            bmpSaved = false;

        }
        return bmpSaved;
    }


    /**
     * Looks up each view of double_layout_card by id once. The casts need the layout's views to
     * have these types.
     */
    public class DoubleCardViewHolder extends RecyclerView.ViewHolder {
        public WPTextView icon;
        public ImageView saveButton;
        public ImageView mailButton;
        public ImageView copyButton;
        public ImageView likeButton;
        public ImageView commentButton;
        public ImageView shareButton;
        public FeedImageView feedImage;
        public ViewGroup cardView;

        public DoubleCardViewHolder(View itemView) {
            super(itemView);

            icon = (WPTextView) itemView.findViewById(R.id.icon);
            saveButton = (ImageView) itemView.findViewById(R.id.save);
            mailButton = (ImageView) itemView.findViewById(R.id.mail);
            copyButton = (ImageView) itemView.findViewById(R.id.copy);
            likeButton = (ImageView) itemView.findViewById(R.id.like);
            commentButton = (ImageView) itemView.findViewById(R.id.comment);
            shareButton = (ImageView) itemView.findViewById(R.id.share);
            feedImage = (FeedImageView) itemView.findViewById(R.id.feedImage);
            cardView = (ViewGroup) itemView.findViewById(R.id.card_view);
        }
    }
}
