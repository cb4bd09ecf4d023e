package app.fragments;

import android.os.Bundle;

/**
 * A page fragment displaying a single image.
 */
public class ImagePageFragment extends PagerFragment.PageFragment {

    private int imageId;
    protected String folder;

    @SuppressWarnings("unused")
    public ImagePageFragment() {
        // Default constructor must be public
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 is the default when no image id is passed, and the base onCreateView then looks up id
        // 0 for the image.
        imageId = getArguments().getInt(Constants.KEY_LAYOUT_IMAGE, 0);
        // Folder is read from the arguments, and page adapters must put it there next to the image
        // id.
        folder = getArguments().getString(Constants.KEY_FOLDER);
    }

	@Override
	protected void onShown() {
		// Nothing to do
	}

    @Override
    protected int getImageId() {
        return imageId;
    }

}
