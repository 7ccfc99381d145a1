/*
 * Shows a list of StatusItem entries as image cards in a RecyclerView, loading each item's picture
 * from its URL through the shared Volley ImageLoader into a FeedImageView and hiding the picture
 * and save button when there is no URL. Click listeners are attached once per holder in
 * onCreateViewHolder and look up the item by adapter position at click time, so a recycled holder
 * acts on its current item. The like, share and save buttons pass a card with a picture to
 * shareImage as type 1, 2 or 3; shareImage checks storage permission, writes the shown bitmap to a
 * JPEG under an app-named folder and hands it out through a FileProvider URI. On cards without a
 * picture, the like and share buttons send plain text instead, and the copy button puts the item's
 * text on the clipboard.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.Manifest;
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

public class ImageCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<StatusItem> items;
    int bindCount = 1;
    /**
     * Must be an AppCompatActivity, because requestStoragePermission casts it to one; it is also
     * used for resources, toasts, the clipboard and starting share activities.
     */
    private final Context context;
    /**
     * Taken from the application singleton in the constructor and fetched again in
     * onBindViewHolder if it is null.
     */
    ImageLoader imageLoader;
    /**
     * Replaced by a new request on every shareImage call; only the latest one is kept.
     */
    private PermissionHelper.PermissionRequest permissionRequest;

    /**
     * The list is kept by reference, so it is read live on every count, bind and click.
     */
    public ImageCardAdapter(Context context, List<StatusItem> items) {
        this.imageLoader = ApplicationContext.getInstance().getImageLoader();
        this.context = context;
        this.items = items;
        ApplicationContext.getInstance();
    }

    private void onPermissionDenied(String permission) {
    }

    /**
     * Stores the fixed value 99 under "PermiGrant" in the private "permission_prefs" file; commit
     * writes synchronously before returning.
     */
    private void savePermissionGranted(String storage) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("PermiGrant", 99);
        editor.commit();
    }

    private int resolveColor(int colorResource) {
        return ContextCompat.getColor(context, colorResource);
    }

    /**
     * Returns whether the permission is held, so shareImage writes the file only then; otherwise
     * the system asks and the user taps again once it is granted.
     */
    private boolean requestStoragePermission() {
        // The request is built and sent on every call, with a granted callback that records the
        // grant and a denied callback that does nothing further here.
        permissionRequest = PermissionHelper.with((android.support.v7.app.AppCompatActivity) this.context)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        ImageCardAdapter.this.savePermissionGranted("Storage");
                        return true;
                    }
                })
                .onDenied(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        ImageCardAdapter.this.onPermissionDenied("Storage");
                        return false;
                    }
                })
                .request(2);
        // The return value comes from a direct check made after the request is issued, not from
        // the callbacks, so it reports the grant state at this moment.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero cards.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is
        // passed only so the layout's params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.img_layout_card, parent, false);
        final ImageCardViewHolder holder = new ImageCardViewHolder(view);
        // Grey placeholder shown until the image is loaded into the view.
        holder.feedImageView.setImageDrawable(new ColorDrawable(resolveColor(R.color.grey_lighten_30)));
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at creation, so the
                // listener follows whatever item the holder is bound to now.
                StatusItem item = items.get(holder.getAdapterPosition());
                final String toCopyData=item.getText();
                try {
                    // Before API 11 only the text-based android.text.ClipboardManager exists;
                    // later versions set a ClipData with a plain-text label.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(toCopyData);
                    } else {
                        android.content.ClipboardManager clipBoard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("label", toCopyData);
                        clipBoard.setPrimaryClip(clip);
                    }
                    // Reached only if the clipboard call did not throw, so the toast confirms a
                    // completed copy.
                    Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // With an image URL, the picture goes to shareImage as type 1. With none, the text
                // minus every '#' is sent straight to the app set by setPackage, and if that app
                // is not installed, ActivityNotFoundException is swallowed and the tap does
                // nothing.
                if(item.getImageUrl()!=""&&item.getImageUrl()!=null&&!item.getImageUrl().isEmpty()&&!item.getImageUrl().equalsIgnoreCase("")) {
                    shareImage(holder.feedImageView, item.getTimestamp(), item.getText(), item.getTitle(), 1);
                }
                else{
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.setPackage("com.whatsapp");
                    // Example: "#love for you" becomes "love for you".
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.getText().replace("#", ""));
                    try {
                        context.startActivity(shareIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // Type 2 shares the picture through a chooser; the text fallback keeps the '#'
                // characters and opens a chooser titled with the app's English name.
                if(item.getImageUrl()!=""&&item.getImageUrl()!=null&&!item.getImageUrl().isEmpty()&&!item.getImageUrl().equalsIgnoreCase("")) {
                    shareImage(holder.feedImageView, item.getTimestamp(), item.getText(), item.getTitle(), 2);
                }
                else{
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.getText());
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.appNameEnglish)));
                    }
            }
        });
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // Type 3 only saves; onBindViewHolder hides the save button on text-only cards,
                // and this check also leaves such an item untouched.
                if(item.getImageUrl()!=""&&item.getImageUrl()!=null&&!item.getImageUrl().isEmpty()&&!item.getImageUrl().equalsIgnoreCase("")) {
                    shareImage(holder.feedImageView, item.getTimestamp(), item.getText(), item.getTitle(), 3);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindCount++;
        final ImageCardViewHolder viewHolder = (ImageCardViewHolder) holder;
        StatusItem item = items.get(position);
        try {
            if (imageLoader == null) {
                imageLoader = ApplicationContext.getInstance().getImageLoader();
            }
            // Each of the three views is given a visibility in both branches, so a recycled holder
            // does not keep the previous item's state.
            if (item.getImageUrl() != null&&item.getImageUrl()!=""&&!item.getImageUrl().isEmpty()&&!item.getImageUrl().equalsIgnoreCase("")) {
                viewHolder.saveButton.setVisibility(View.VISIBLE);
                viewHolder.feedImageView.setImageUrl(item.getImageUrl(), imageLoader);
                viewHolder.feedImageView.setVisibility(View.VISIBLE);
                // On picture cards the copy button appears only for captions longer than 50
                // characters, e.g. a 40-character caption hides it; text-only cards always show
                // it.
                if(item.getText().length()>50){
                    viewHolder.copyButton.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.copyButton.setVisibility(View.GONE);
                }
            } else {
                viewHolder.feedImageView.setVisibility(View.GONE);
                viewHolder.saveButton.setVisibility(View.GONE);
                viewHolder.copyButton.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap now shown in the view to external storage, then shares it (1 = WhatsApp, 2
     * = chooser) or only saves it (3). It returns false when the permission is not held, the
     * image has not loaded or the write fails.
     */
    public boolean shareImage(ImageView feedImgView, String timestamp, String description, String title, int shareType) {
        // Nothing is written unless the permission check reports a grant; otherwise the method
        // falls to the final return false.
        if(requestStoragePermission()){

            File file = null;
            try {
                // The cast fails while the view still holds the ColorDrawable placeholder; the
                // outer catch then says the image is still downloading and returns false.
                BitmapDrawable drawable = (BitmapDrawable) feedImgView.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                if(bitmap!=null) {
                    // Quality 100 is the highest JPEG setting; the whole image is compressed into
                    // memory before any file is opened.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // The folder is the external storage root plus the app's English name from
                    // resources.
                    File directory = new File(Environment.getExternalStorageDirectory() + "/"
                            + context.getString(R.string.appNameEnglish));
                    // If the folder is missing, it is created, and the file is placed there.
                    if (!directory.exists()) {
                        directory = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish) + "/");
                        directory.mkdirs();
                    }
                    // The timestamp is repeated, so "1500" gives "15001500.jpg"; the same item
                    // maps to the same file, and any earlier copy is deleted before writing.
                    String imageName = timestamp + timestamp + ".jpg";
                    file = new File((new File(directory + "/")), imageName);
                    if (file.exists())
                        file.delete();
                    try {
                        // A failure to open or write the file returns false before any share
                        // intent is built.
                        FileOutputStream fo = new FileOutputStream(file);
                        fo.write(bytes.toByteArray());
                        fo.flush();
                        fo.close();

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "title");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        // The broadcast asks the media scanner to index the new file so gallery
                        // apps list it; below API 19 a media-mounted broadcast on the file URI is
                        // sent instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(file);
                            mediaScanIntent.setData(contentUri);
                            context.sendBroadcast(mediaScanIntent);
                        } else {
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file)));
                        }
                        // Only the save-only path gets a toast here; the sharing paths open a
                        // chooser instead.
                        if (shareType == 3) {
                            Toast.makeText(context, "Image Saved to "+context.getString(R.string.appNameEnglish), Toast.LENGTH_SHORT).show();
                        }
                        Log.i("TextNS", "img saved");
                    } catch (FileNotFoundException e) {
                        Log.i("TextNS", "img error");
                        return false;
                    } catch (IOException e) {
                        Log.i("TextNS", "img error");
                        return false;
                    }
                }
                // If the bitmap was null, nothing was written and file is still null, so
                // getUriForFile throws, the inner catch shows the downloading toast and the method
                // still returns true.
                if (shareType != 3) {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        // The read grant lets the receiving app open the content URI without
                        // holding a storage permission itself.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority is the package name plus a fixed suffix; FileProvider
                        // throws if it does not match a provider declared in the manifest or if
                        // the file lies outside that provider's configured paths.
                        Uri fileUri = FileProvider.getUriForFile(this.context, context.getApplicationContext().getPackageName()
                                + ".com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider", file);
                        // The short link goes in EXTRA_TEXT after a newline, alongside the image
                        // in EXTRA_STREAM.
                        share.putExtra(Intent.EXTRA_TEXT, "\n" + this.context.getString(R.string.appShortLink));

                        // Type 1 limits the intent to one package yet still wraps it in a chooser,
                        // then falls through to the final return true.
                        if (shareType == 1) {
                            share.setPackage("com.whatsapp");
                            share.putExtra(Intent.EXTRA_STREAM, fileUri);
                            Intent chooser = Intent.createChooser(share, context.getString(R.string.app_name));
                            context.startActivity(chooser);
                        }
                        if (shareType == 2) {
                            share.putExtra(Intent.EXTRA_STREAM, fileUri);
                            Intent chooser = Intent.createChooser(share, context.getString(R.string.app_name));
                            context.startActivity(chooser);
                            return true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                    }

                }
                // Reached after a save, a type 1 share, or a share attempt that threw inside the
                // inner try.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    /**
     * Non-static inner class, so every holder keeps a reference to its adapter.
     */
    public class ImageCardViewHolder extends RecyclerView.ViewHolder {
        public WPTextView iconView;
        public TextView titleView;
        public TextView dateView;
        public ImageView shareButton;
        public ImageView saveButton;
        public ImageView likeButton;
        public ImageView mailButton;
        public ImageView copyButton;
        public ViewGroup cardView;
        public FeedImageView feedImageView;

        public ImageCardViewHolder(View v) {
            super(v);
            iconView = (WPTextView) v.findViewById(R.id.icon);
            // The title and date views are cast to WPTextView, so the layout must use that widget
            // for these ids even though the fields are typed TextView.
            titleView = (WPTextView) v.findViewById(R.id.titleText);
            dateView = (WPTextView) v.findViewById(R.id.textdate);
            saveButton = (ImageView) v.findViewById(R.id.save);
            mailButton = (ImageView) v.findViewById(R.id.mail);
            copyButton = (ImageView) v.findViewById(R.id.copy);
            likeButton = (ImageView) v.findViewById(R.id.like);
            shareButton = (ImageView) v.findViewById(R.id.share);
            // Must be a FeedImageView because binding calls its setImageUrl with the shared
            // loader.
            feedImageView = (FeedImageView) v.findViewById(R.id.feedImage);
            cardView = (ViewGroup) v.findViewById(R.id.card_view);
        }
    }

}
