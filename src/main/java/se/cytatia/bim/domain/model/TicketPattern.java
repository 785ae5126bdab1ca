/*
 * Describes the look of a ticket pattern: a list of colors, a gradient orientation, an animation
 * direction and a validity period. getColors turns the stored colors into an opaque int array, and
 * the int overload of setAnimationDirection maps a stored number back to the enum.
 */
package se.cytatia.bim.domain.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import se.cytatia.bim.ticket.AnimationDirection;

public class TicketPattern implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A public instance constant of 3, held in every object and serialized with it.
	 */
	public final int MOVEMENT_RATIO_PIX = 3;

	private long _Id;
	private GradientDrawable.Orientation gdOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
	private AnimationDirection animationDirection = AnimationDirection.MOVE_0_DEG;
	private ArrayList<Integer> colorList = new ArrayList<Integer>();

	private ValidTime validTime = new ValidTime();

	public TicketPattern() {
	}

	public void addColor(int color) {
		colorList.add(color);
	}

	/**
	 * Stores the given list itself, not a copy, so later addColor calls also change the caller's
	 * list.
	 */
	public void setColorList(ArrayList<Integer> colorList) {
		this.colorList = colorList;
	}

	public ArrayList<Integer> getColorList() {
		return colorList;
	}

	public GradientDrawable.Orientation getGdOrientation() {
		return gdOrientation;
	}

	/**
	 * Each stored value is expected to be 24-bit RGB. Adding 0xFF000000 sets full alpha, for
	 * example 0x00336699 becomes 0xFF336699. No colors give the grey default alone; four or more
	 * give it in the first slot, with zeros after it.
	 */
	public int[] getColors() {
        // Math.max keeps the array at least one long, so the default case has a slot for the grey
        // value even when the list is empty.
        int [] color = new int[Math.max(colorList.size(), 1)];

        switch (colorList.size()) {
            case 1:
                color[0] = colorList.get(0) + 0xFF000000;
            break;
            case 2:
                color[0] = colorList.get(0) + 0xFF000000;
                color[1] = colorList.get(1) + 0xFF000000;
            break;
            case 3:
                color[0] = colorList.get(0) + 0xFF000000;
                color[1] = colorList.get(1) + 0xFF000000;
                color[2] = colorList.get(2) + 0xFF000000;
            break;
            default:
                color[0] = 0xffaaaaaa; // Default
        }
        return color;
    }

	public AnimationDirection getAnimationDirection() {
		return animationDirection;
	}

	public void setAnimationDirection(AnimationDirection animationDirection) {
		this.animationDirection = animationDirection;
	}

	/**
	 * Picks the enum constant whose ordinal equals direction; a number outside that range leaves
	 * the current direction, MOVE_0_DEG by default, unchanged.
	 */
	public void setAnimationDirection(int direction) {
		for (AnimationDirection ad : AnimationDirection.values()) {
			if (direction == ad.ordinal()) {
				this.animationDirection = ad;
			}
		}
	}

	public void setValidTime(ValidTime validTime) {
		this.validTime = validTime;
	}

	public ValidTime getValidTime() {
		return validTime;
	}

	public long get_Id() {
		return _Id;
	}

	/**
	 * The int id is widened to the long field.
	 */
	public void set_Id(int Id) {
		this._Id = Id;
	}
}
