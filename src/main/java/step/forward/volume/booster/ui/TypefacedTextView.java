/*
 * Gives text views a custom font from an asset path in the layout attributes. Unlike the button,
 * it loads the asset again for every view and caches nothing. It does no font work in the layout
 * editor.
 */
package step.forward.volume.booster.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import step.forward.volume.booster.R;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode no attributes are read and the default typeface stays.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
            String typefaceAssetPath = a.getString(0);
            // Recycling is safe here because the string has already been copied out.
            a.recycle();

            if (typefaceAssetPath != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
                setTypeface(typeface);
            }
        }
    }
}
