/*
 * Gives buttons a custom font read from an app asset path that is set in the layout attributes.
 * Every constructor chains to the three-argument one. That constructor reads the path and loads
 * the font, or reuses one already loaded under the same path, then applies it. Loaded fonts are
 * kept in a static map that all instances share, so each distinct path is loaded from assets once
 * per process.
 */
package step.forward.volume.booster.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import step.forward.volume.booster.R;

public class TypefacedButton extends Button {

    /**
     * Maps an asset path to the Typeface loaded from it. It is shared by all buttons and created
     * by the first constructor call.
     */
    private static Map<String, Typeface> typefaces;

    public TypefacedButton(Context context) {
        this(context, null);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (typefaces == null) {
            typefaces = new HashMap<String, Typeface>();
        }

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedButton);

        if (a != null) {
            // Index 0 is the first attribute of the styleable. It is null when the layout does not
            // set it, and then the button keeps its default typeface.
            String typefaceAssetPath = a.getString(0);
            if (typefaceAssetPath != null) {
                Typeface typeface = null;
                // On a cache hit the asset is not read again.
                if (typefaces.containsKey(typefaceAssetPath)) {
                    typeface = typefaces.get(typefaceAssetPath);
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
                    typefaces.put(typefaceAssetPath, typeface);
                }
                setTypeface(typeface);
            }
            // Recycling happens only after the path has been read.
            a.recycle();
        }
    }
}
