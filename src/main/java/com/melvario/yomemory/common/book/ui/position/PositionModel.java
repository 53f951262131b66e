/*
 * Editable position model. The original position from PositionPage stays available as getOwner,
 * while newPosition is a working value that each setter replaces with a fresh Position3D, marking
 * a bit flag for the part that changed. Entering edit mode also enables the first half of the
 * FlagPair returned by getFlags. The nested PositionUiOption carries a last position that is
 * written to and read from the options map as JSON under LAST_POSITION.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvario.yomemory.common.app.UiOption;

import org.melvario.location.AddressInfo;
import org.melvario.location.GeoPoint2;
import org.melvario.location.Position3D;
import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.ObjectUtils;

import java.util.Map;

public class PositionModel extends PositionPage implements Flagged {

    /**
     * Distinct bits 1, 2 and 4, so they can be combined; a position change plus an address change,
     * for example, is 1 | 4 = 5.
     */
    public static final int POSITION_CHANGED_FLAG = 1;
    public static final int ALTITUDE_CHANGED_FLAG = 1 << 1;
    public static final int ADDRESS_CHANGED_FLAG = 1 << 2;

    private final PositionUiOption uiOption = new PositionUiOption();
    private final FlagPair editorModelPlug = new FlagPair();

    @Override
    @NonNull
    public UiOption getUiOption() {
        return getPositionUiOption();
    }

    @NonNull
    private Position3D newPosition;
    private boolean editMode = false;

    protected PositionModel(@Nullable Uri uri) {
        super(uri);
        // The base constructor leaves NEED_LOAD only when the URI parsed, so the working position
        // starts as the parsed original and the status becomes NORMAL. Otherwise the status stays
        // as the base left it.
        if (LoadState.NEED_LOAD == getStatus() && uri != null) {
            newPosition = getOwner();
            setStatus(LoadState.NORMAL);
        } else {
            newPosition = Position3D.NULL;
        }
    }

    public PositionModel(boolean firstShow, @NonNull String targetUrl, @Nullable Position3D owner) {
        super(firstShow, targetUrl, owner);
        newPosition = getOwner();
    }

    @NonNull
    public PositionUiOption getPositionUiOption() {
        return uiOption;
    }

    @Override
    public FlagPair getFlags() {
        return editorModelPlug;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Only switching on touches the FlagPair; switching edit mode off leaves its first half
     * enabled.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            editorModelPlug.enableFirst();
        }
        this.editMode = editMode;
    }

    @NonNull
    public Position3D getNewPosition() {
        return newPosition;
    }

    public void setPoint(@NonNull GeoPoint2 geoPoint) {
        // Replaces latitude and longitude while carrying over altitude and both address fields.
        newPosition = new Position3D(geoPoint.getLatitude(), geoPoint.getLongitude(), newPosition.getAltitude(), newPosition.getAddress(),
                newPosition.getAddressDetail());
        markChanged(POSITION_CHANGED_FLAG);
    }

    public void setAltitude(double altitude) {
        newPosition = new Position3D(newPosition.getLatitude(), newPosition.getLongitude(), altitude, newPosition.getAddress(),
                newPosition.getAddressDetail());
        markChanged(ALTITUDE_CHANGED_FLAG);
    }

    public void setAddress(@Nullable String address, @Nullable AddressInfo addressDetail) {
        newPosition = new Position3D(newPosition.getLatitude(), newPosition.getLongitude(), newPosition.getAltitude(), address, addressDetail);
        markChanged(ADDRESS_CHANGED_FLAG);
    }

    public static class PositionUiOption extends UiOption {
        static final String LAST_POSITION = "LAST_POSITION";
        private final Gson gson = new Gson();
        /**
         * last position, saved with the other options
         */
        @NonNull
        private Position3D lastPosition = Position3D.NULL;

        @Override
        public void applyOptions(@Nullable Map<String, String> options) {
            super.applyOptions(options);
            // A null options map or an empty value keeps the current last position. Malformed JSON
            // resets it to Position3D.NULL instead of throwing.
            final String l = options == null ? null : options.get(LAST_POSITION);
            if (ObjectUtils.isEmpty(l)) return;
            Position3D lastPosition;
            try {
                lastPosition = gson.fromJson(l, Position3D.class);
            } catch (JsonSyntaxException e) {
                lastPosition = Position3D.NULL;
            }
            this.lastPosition = lastPosition;
        }

        @Override
        public boolean isSupported(@NonNull Map<String, String> options) {
            // Besides returning the base result, this writes the last position into the map as
            // JSON whenever it is valid; that write is how the position gets saved with the other
            // options.
            boolean s = super.isSupported(options);

            if (Position3D.isValid((GeoPoint2) lastPosition)) {
                options.put(LAST_POSITION, gson.toJson(lastPosition));
            }

            return s;
        }

        @NonNull
        public Position3D getLastPosition() {
            return lastPosition;
        }

        public void setLastPosition(@NonNull Position3D lastPosition) {
            this.lastPosition = lastPosition;
        }
    }
}
