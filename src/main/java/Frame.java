/**
 * Holds a frame's drawing offsets and hit ID, which have getters and no setters. The constructor
 * always marks the frame valid.
 */
public class Frame
{
	public Frame(byte offsetX, byte offsetY, byte hitId)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.hitId = hitId;
		valid = true;
	}

	public byte getOffsetX()
	{
		return offsetX;
	}

	public byte getOffsetY()
	{
		return offsetY;
	}

	public byte getHitId()
	{
		return hitId;
	}

	public boolean isValid()
	{
		return valid;
	}

	private byte offsetX;
	private byte offsetY;
	private byte hitId;
	private boolean valid;
}
