package app.model;

import java.io.Serializable;

/**
 * A background image from the file store with its style and opacity.
 */
public class TeamBackground implements Serializable {
    public String image;
    public int style;
    /**
     * Stored as given. Nothing here limits alpha's range or checks the image.
     */
    public float alpha;

    public TeamBackground(String image, int style, float alpha) {
        this.image = image;
        this.style = style;
        this.alpha = alpha;
    }
}
