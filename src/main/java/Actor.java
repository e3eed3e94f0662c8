/**
 * Holds a moving object's state: posX is 8.8 fixed point over 22-pixel columns, and height is
 * split into tileRow and subY, which spans 3584 (14 px shifted by 8) per row. setState restarts
 * the animation, and normalizeSubY carries subY into tileRow, clamped at row 0.
 */
public class Actor
{

	public Actor()
	{
	}

	public byte getTileX()
	{
		return (byte)
			((posX >> 8) / 22);
	}

	public void setState(byte newState)
	{
		state = newState;
		frameTimer = 0;
		frameIndex = 0;
	}

	public void normalizeSubY()
	{
		if(subY < 0)
		{
			subY += 3584;
			tileRow--;
			if(tileRow < 0)
			{
				tileRow = 0;
				subY = 0;
			}
		} else
		if(subY > 3584)
		{
			subY -= 3584;
			tileRow++;
		}
	}

	public byte type;
	public byte state;
	public byte tileRow;
	public int posX;
	public byte phase;	// 0:ループ再生 1:最後のフレームで止める 2:再生終了
	public short velX;
	public short velY;
	public int frameTick;
	public short frameTimer;
	public short frameIndex;
	public byte stuckTicks;
	public byte probeX;
	public byte probeY;
	public boolean facingRight;
	public byte mode;
	public int subY;
	public int spare;
	public byte hp;
}
