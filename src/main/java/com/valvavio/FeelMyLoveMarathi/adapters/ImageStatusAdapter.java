/*
 * Binds StatusItem rows into image cards in a RecyclerView, loading each item's picture through
 * the shared Volley ImageLoader into a FeedImageView. Click listeners are attached once per holder
 * in onCreateViewHolder and look up the item by adapter position at click time, so they follow the
 * row after the holder is reused. For items with a non-empty image URL, the send, share and save
 * taps all go through shareImage. shareImage checks storage permission, writes the displayed
 * bitmap as a JPEG into a folder named after the app, registers it with the media store, then
 * sends it through a FileProvider content URI. Items without an image share their plain text
 * instead.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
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

public class ImageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int bindCount = 1;
    /**
     * Taken from the application singleton when the adapter is built; onBindViewHolder fetches it
     * again if it is still null.
     */
    ImageLoader imageLoader = ApplicationContext.getInstance().getImageLoader();
    /**
     * Must be an AppCompatActivity: requestStoragePermission casts it, and that call sits before
     * shareImage's try block, so another context type makes the ClassCastException reach the click
     * handler.
     */
    private final Context context;
    /**
     * Held by reference, not copied; the adapter never calls notify methods itself, so whoever
     * changes this list must do so.
     */
    private List<StatusItem> statuses;
    /**
     * Replaced on every requestStoragePermission call; only the latest request is held.
     */
    private PermissionHelper.PermissionRequest permissionRequest;

    public ImageStatusAdapter(Context context, List<StatusItem> statuses) {
        this.context = context;
        this.statuses = statuses;
        ApplicationContext.getInstance();
    }

    private void onPermissionDenied(String perm) {
    }

    /**
     * Writes the marker value 99 under key PermiGrant in the private prefs file permission_prefs;
     * commit writes synchronously before returning.
     */
    private void savePermissionGranted(String perm) {
        SharedPreferences preferences = context.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        sharedPreferencesEditor.putInt("PermiGrant", 99);

        sharedPreferencesEditor.commit();
    }

    /**
     * Turns a color resource id into an ARGB int using this adapter's context.
     */
    private int resolveColor(int color) {

        return ContextCompat.getColor(context, color);
    }

    /**
     * Returns whether the permission is held, so shareImage writes the file only then; otherwise
     * the system asks and the user taps again once it is granted.
     */
    private boolean requestStoragePermission() {
        permissionRequest = PermissionHelper.with((AppCompatActivity) context)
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
                }).request(2);
        // Reads the grant state as it is now, not the answer to the request just sent.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (statuses != null) {
            return statuses.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each new card starts with a light grey ColorDrawable in the image slot. Until the loader
        // replaces it with a bitmap, shareImage's BitmapDrawable cast fails and the user sees the
        // downloading toast.
        final ImageCardHolder holder = new ImageCardHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.img_layout_card, viewGroup, false));
        ColorDrawable myColor = new ColorDrawable(resolveColor(R.color.grey_lighten_30));
        holder.feedImage.setImageDrawable(myColor);
        holder.copyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Position is read at click time, not when the listener is made, so a recycled
                // holder acts on the item it now shows.
                StatusItem item = ImageStatusAdapter.this.statuses.get(holder.getAdapterPosition());

                String text = item.getText();
                try {

                    // Below API 11 only the older text-only clipboard service exists; from API 11
                    // on a ClipData labelled "label" becomes the primary clip.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) ImageStatusAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ImageStatusAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("label", text);
                        clipboard.setPrimaryClip(clip);

                    }
                    // Shown only after the clipboard write succeeded; any exception skips it and
                    // is just printed.
                    Toast.makeText(ImageStatusAdapter.this.context, "Text copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                StatusItem item = ImageStatusAdapter.this.statuses.get(holder.getAdapterPosition());
                String img_url = item.getImageUrl();
                // Image items go to shareImage with type 1. Text-only items send their text, with
                // '#' characters removed, straight to the single package set on the intent. If
                // that package is not installed, the tap does nothing.
                if (img_url != "" && img_url != null && !img_url.isEmpty() && !img_url.equalsIgnoreCase("")) {
                        ImageStatusAdapter.this.shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_TEXT, item.getText().replace("#", ""));
                    try {
                        ImageStatusAdapter.this.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                StatusItem item = ImageStatusAdapter.this.statuses.get(holder.getAdapterPosition());
                String img_url = item.getImageUrl();
                // Type 2 path. Text-only items open a system chooser with the raw text, '#' kept,
                // titled with the appNameEnglish string.
                if (img_url != "" && img_url != null && !img_url.isEmpty() && !img_url.equalsIgnoreCase("")) {
                    ImageStatusAdapter.this.shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 2);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, item.getText());
                ImageStatusAdapter.this.context.startActivity(Intent.createChooser(intent, ImageStatusAdapter.this.context.getString(R.string.appNameEnglish)));
            }
        });
        holder.saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                StatusItem item = ImageStatusAdapter.this.statuses.get(holder.getAdapterPosition());
                String img_url = item.getImageUrl();
                // Only image items react, and text-only items never show this button because
                // onBindViewHolder hides it.
                if (img_url != "" && img_url != null && !img_url.isEmpty() && !img_url.equalsIgnoreCase("")) {
                        ImageStatusAdapter.this.shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 3);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        this.bindCount++;
        ImageCardHolder holder = (ImageCardHolder) genericHolder;
        StatusItem current = this.statuses.get(position);
        try {
            // Covers the case where the singleton had no loader yet when the field was
            // initialised.
            if (this.imageLoader == null) {
                this.imageLoader = ApplicationContext.getInstance().getImageLoader();
            }
            // A non-empty image URL shows the image and save button. Otherwise image and save are
            // hidden and copy is always shown.
            if (!(current.getImageUrl() == null || current.getImageUrl() == "" || current.getImageUrl().isEmpty() || current.getImageUrl().equalsIgnoreCase(""))) {
                holder.saveButton.setVisibility(View.VISIBLE);
                // Passes the URL and the loader to FeedImageView; the bitmap arrives later, so the
                // grey placeholder can still be showing when a share button is tapped.
                holder.feedImage.setImageUrl(current.getImageUrl(), imageLoader);
                holder.feedImage.setVisibility(View.VISIBLE);
                // Copy appears only for longer captions: a 51-character text shows it, a
                // 50-character one hides it.
                if (current.getText().length() > 50) {
                    holder.copyButton.setVisibility(View.VISIBLE);
                    return;
                }
                holder.copyButton.setVisibility(View.GONE);
                return;
            }
            holder.feedImage.setVisibility(View.GONE);
            holder.saveButton.setVisibility(View.GONE);
            holder.copyButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // An exception here, for example from a null text, leaves the visibility states from
            // the holder's previous bind.
            e.printStackTrace();
        }
    }

    /**
     * Saves the image shown in the view to external storage; shareType 1 sends it to WhatsApp,
     * 2 opens a share chooser and 3 only saves it.
     */
    public boolean shareImage(ImageView v, String timestamp, String message, String subject, int shareType) {
        // All file and share work happens only when the permission is already held; otherwise the
        // method returns false at once.
        if (requestStoragePermission()) {
            try {


                FileOutputStream outputStream = null;
                File imagePath = null;
                // Throws ClassCastException unless the view holds a BitmapDrawable; the outer
                // catch then says the image is still downloading and returns false.
                BitmapDrawable drawable = (BitmapDrawable) v.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (bitmap != null) {
                    // The bitmap is compressed at quality 100 into memory first; the file is then
                    // written from these bytes in one call.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // The target folder is the external storage root plus the appNameEnglish
                    // string, created with any missing parents.
                    File directory = new File(Environment.getExternalStorageDirectory() + "/" + this.context.getString(R.string.appNameEnglish));
                    if (!directory.exists()) {
                        // If the folder under external storage is missing, it is created.
                        directory = new File(Environment.getExternalStorageDirectory() + "/" + this.context.getString(R.string.appNameEnglish) + "/");
                        directory.mkdirs();
                    }
                    // Same item always maps to the same name, e.g. timestamp 1500000000000 gives
                    // 15000000000001500000000000.jpg, and any earlier file of that name is deleted
                    // and rewritten.
                    String imageName = timestamp + timestamp + ".jpg";
                    File imageDirectory = new File(directory + "/");
                    imagePath = new File(imageDirectory, imageName);
                    if (imagePath.exists()) {
                        imagePath.delete();
                    }
                    try {
                        outputStream = new FileOutputStream(imagePath);
                        outputStream.write(bytes.toByteArray());
                        outputStream.flush();
                        outputStream.close();
                        // Adds a media-store row holding only a title and MIME type; the written
                        // file itself is announced by the broadcast below.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "title");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // On API 19 and up a scan request for this single file is broadcast; older
                        // releases get ACTION_MEDIA_MOUNTED with the file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imagePath)));
                        } else {
                            this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + imagePath)));
                        }
                        // Only save-only taps get a confirmation toast; share taps go on to open a
                        // share target.
                        if (shareType == 3) {
                            Toast.makeText(context, "Image Saved to " + this.context.getString(R.string.appNameEnglish), Toast.LENGTH_SHORT).show();
                        }
                        Log.i("TextNS", "img saved");
                    } catch (FileNotFoundException e) {
                        // A failed write returns false before any share intent is built.
                        Log.i("TextNS", "img error");
                        return false;
                    } catch (IOException e) {
                        Log.i("TextNS", "img error");
                        return false;
                    }
                }
                // Types 1 and 2 go on to share; type 3 skips to the final return true.
                if (shareType != 3) {
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority is the package name plus the GenericFileProvider suffix.
                        // It must match the provider authority registered for the app, or
                        // getUriForFile throws, which the catch below reports as the downloading
                        // toast.
                        Uri imageUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider", imagePath);
                        // The text sent with the image is a newline followed by the appShortLink
                        // string.
                        String ourMessage = "\n" + this.context.getString(R.string.appShortLink);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, ourMessage);
                        // Type 1 is limited to one package but still goes through a chooser, then
                        // falls through to the final return true.
                        if (shareType == 1) {
                            shareIntent.setPackage("com.whatsapp");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            this.context.startActivity(Intent.createChooser(shareIntent, this.context.getString(R.string.app_name)));
                        }
                        // Type 2 sends the same image and link text to any app the user picks in
                        // the chooser.
                        if (shareType == 2) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            this.context.startActivity(Intent.createChooser(shareIntent, this.context.getString(R.string.app_name)));
                            return true;
                        }
                    } catch (Exception e) {
                        // The file is already written when this runs, so a failed share still ends
                        // in return true.
                        Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                return true;
            } catch (Exception e) {
                // Catches failures outside the inner blocks, such as a view with no drawable or
                // the cast described above; nothing was shared.
                e.printStackTrace();
                Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else
            return false;
    }

    /**
     * Looks up each card view once by id. The icon, titleText and textdate views are cast to
     * WPTextView, so the layout must use that type for all three.
     */
    public class ImageCardHolder extends RecyclerView.ViewHolder {
        public WPTextView iconView;
        public TextView titleView;
        public TextView dateView;
        public ImageView saveButton;
        public ImageView mailButton;
        public ImageView copyButton;
        public ImageView likeButton;
        public ImageView commentButton;
        public ImageView shareButton;
        public FeedImageView feedImage;
        public ViewGroup cardView;

        public ImageCardHolder(View itemView) {
            super(itemView);
            this.iconView = (WPTextView) itemView.findViewById(R.id.icon);
            this.titleView = (WPTextView) itemView.findViewById(R.id.titleText);
            this.dateView = (WPTextView) itemView.findViewById(R.id.textdate);
            this.saveButton = (ImageView) itemView.findViewById(R.id.save);
            this.mailButton = (ImageView) itemView.findViewById(R.id.mail);
            this.copyButton = (ImageView) itemView.findViewById(R.id.copy);
            this.likeButton = (ImageView) itemView.findViewById(R.id.like);
            this.commentButton = (ImageView) itemView.findViewById(R.id.comment);
            this.shareButton = (ImageView) itemView.findViewById(R.id.share);
            this.feedImage = (FeedImageView) itemView.findViewById(R.id.feedImage);
            this.cardView = (ViewGroup) itemView.findViewById(R.id.card_view);
        }
    }
}
