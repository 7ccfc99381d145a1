/*
 * Binds StatusItem entries to text cards in a RecyclerView. On each bind, the old short link in
 * the body text is swapped for the current one and the result is written back into the item. The
 * card then shows the text without the link, with every matched hashtag turned into a bold
 * clickable span that opens the search screen. A tap on the title, or on the body when no text is
 * selected, hands the whole list and the tapped position to Main2Activity through static fields,
 * and the remaining buttons send the text to fixed apps, to a chooser or to the clipboard. Static
 * values are assigned before startActivity in every case, so the next screen finds them set.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.SearchSubsActivity;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCardAdapter extends RecyclerView.Adapter {

    private final Context context;
    private static String searchText = "";
    /**
     * Public and held by reference; the click listeners read it at tap time.
     */
    public List<StatusItem> items;

    public TextCardAdapter(Context context,
                           List<StatusItem> items) {
        this.context = context;
        ApplicationContext.getInstance();
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTextCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every holder coming from createTextCard, which onCreateViewHolder
        // uses for all view types.
        bindTextCard((TextCardViewHolder) holder, position);
    }

    public void bindTextCard(final TextCardViewHolder holder, int position) {
        StatusItem item = items.get(position);
        // Example: text ending in the previous short link ends in the current one instead;
        // displayText then drops the current link so it is not shown on the card.
        String textWithAppLink = item.getText().replace(this.context.getString(R.string.prevShortLink),this.context.getString(R.string.appShortLink));
        String displayText = textWithAppLink.replace(this.context.getString(R.string.appShortLink),"");
        try {
            final Spannable wordtoSpan = new SpannableString(displayText);
            // Hashtags are matched on the display text that the spans go on.
            Pattern pattern = Pattern.compile("#\\s*(\\w+)");
            Matcher matcher = pattern.matcher(displayText);

            while (matcher.find()) {
                // A new span object is made per match, so each tag's click handler finds its own
                // start and end.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        try {
                            Spanned s = (Spanned) ((TextView) widget).getText();
                            final int start = s.getSpanStart(this);
                            final int end = s.getSpanEnd(this);
                            // Skips the first character of the span: "#love" yields "love", while
                            // "# love" yields " love" with the space kept.
                            final String tag = String.valueOf(s.subSequence(start + 1, end));
                            // Open the search screen for the tapped hashtag
                            Intent intent = new Intent(context, SearchSubsActivity.class);
                            // These static fields are set before the activity starts, so they hold
                            // the tag by the time the new screen opens.
                            SearchSubsActivity.searchText = tag;
                            SearchingFragment.searchQuery=tag;
                            ImageFeedFragment3.searchQuery=tag;
                            context.startActivity(intent);
                        }
                        catch (Exception ex){ }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(Color.BLACK);
                        ds.setFakeBoldText(true);
                    }
                };

                // The span runs from '#' through the end of the word; INCLUSIVE_INCLUSIVE lets
                // text inserted at either edge join the span.
                int eid = matcher.end();
                if (eid <= wordtoSpan.length())
                    wordtoSpan.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            }
            holder.iconView.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
            // Writing the link-swapped text back means later copy and share actions send the
            // current link, and a rebind finds nothing left to replace.
            item.setText(textWithAppLink);

            // LinkMovementMethod delivers taps to the ClickableSpans; without it the tags would
            // not respond.
            holder.iconView.setMovementMethod(LinkMovementMethod.getInstance());

            holder.titleView.setText(item.getTitle());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listeners are attached here once per holder and resolve the item by adapter position when
     * tapped.
     */
    public TextCardViewHolder createTextCard(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_card, parent, false);
        final TextCardViewHolder holder = new TextCardViewHolder(view);

        //Set click action with recycler view item
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context,Main2Activity.class);
                // The list is copied into a new List<Object> before being handed over, so the
                // pager gets its own list of the same items.
                List<Object> toSend = new ArrayList<>();
                toSend.addAll(items);
                Main2Activity.setItems(toSend);
                // The tapped position and the show flag go into application-wide static fields for
                // the started activity to pick up.
                ApplicationContext.pageIndex=holder.getAdapterPosition();
                ApplicationContext.showPageIndex=true;
                context.startActivity(intent);
            }
        });

        holder.telButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                //share to messenger
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.orca");
                // Sends the text without '#' to one fixed package; if that app is not installed,
                // the exception is swallowed and the tap does nothing.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.getText().replace("#",""));
                try {
                    context.startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) { }
            }
        });

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // Copies the stored text, which after binding carries the current short link,
                // unlike the displayed text.
                final String toCopyData=item.getText();
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(toCopyData);
                    } else {
                        android.content.ClipboardManager clipBoard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("label", toCopyData);
                        clipBoard.setPrimaryClip(clip);
                    }
                    Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both selection ends are -1 only when the text view has no selection, so the
                // pager opens on a plain tap and not while text is selected.
                if (holder.iconView.getSelectionStart() == -1 && holder.iconView.getSelectionEnd() == -1) {
                    Intent intent = new Intent(context,Main2Activity.class);
                    List<Object> toSend = new ArrayList<>();
                    toSend.addAll(items);
                    Main2Activity.setItems(toSend);
                    ApplicationContext.pageIndex=holder.getAdapterPosition();
                    ApplicationContext.showPageIndex=true;
                    context.startActivity(intent);
                }
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.whatsapp");
                // Same text as the other share buttons: the stored item text with every '#'
                // removed.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,items.get(holder.getAdapterPosition()).getText().replace("#",""));
                try {
                    context.startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) { }
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // share the app's store link to Facebook
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.katana");
                // This sends the fixed store link, not the item's text; the item read above is
                // not used.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.valvavio.hindiStatus");
                try {
                    context.startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                try {
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(android.content.Intent.ACTION_SEND);
                    // FLAG_ACTIVITY_NEW_DOCUMENT is a newer constant inlined at compile time,
                    // hence the InlinedApi suppression; it has the same value as
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, so both branches set the same bit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    } else {
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,items.get(holder.getAdapterPosition()).getText().replace("#",""));
                    context.startActivity(Intent.createChooser(shareIntent,context.getString(R.string.app_name)));
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        return holder;
    }

}
