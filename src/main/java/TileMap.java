/*
 * Holds the level's tiles in three forms that must agree: raw ids in cells, one solid bitmask per
 * column in solidRows, and a prerendered picture. load() fills cells, then replays every tile
 * through setTile(), which updates the solid bit and redraws the tile through refreshTile().
 * setTile() is also the only path for later tile changes. solidRows is static, so every TileMap
 * shares it and the last load wins.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tiles: 28 columns (0-27) by 18 rows (0-17) of 22 x 14 px. cells holds the tile ids
 * by [column][row], solidRows one bit a tile, and picture the whole map drawn once, which Game
 * draws under the actors.
 */
public class TileMap
{
    public static final int COLUMNS = 28;
    public static final int ROWS = 18;

    /** One int per column; bit r is set when the tile in row r is solid. */
    public static int[] solidRows = new int[COLUMNS];

    public byte[][] cells = new byte[COLUMNS][ROWS];

    /** The map drawn once, 616 x 252; refreshTile() redraws one tile of it. */
    public Image picture = Image.createImage(COLUMNS * 22, ROWS * 14);

    /** Tile art: 16 x 16 cells of 22 x 14 px, the cell of a tile being its id & 0xff. */
    private Image art;

    public TileMap(Image art)
    {
        this.art = art;
    }

    /**
     * A solid tile is a floor to stand on and a wall to walk into. Open are 0, the enemy hints
     * (the negative ids but -125 and -122), the weapon items 77-96 and the checkpoints 99 and 100.
     */
    public static boolean isSolid(int id)
    {
        // Ids are read back from signed bytes, so stored values 128 to 255 reach this method as
        // -128 to -1.
        if (id < 0)
        {
            return id == -125 || id == -122;
        }
        return id != 0 && (id < 77 || id > 96) && id != 99 && id != 100;
    }

    /** Reads the tile ids row by row, one byte each, and rebuilds solidRows and the picture. */
    public void load(InputStream in) throws IOException
    {
        // The bytes arrive row by row, while cells is indexed [column][row]. At end of stream
        // in.read() returns -1, which is stored as id -1, an open tile.
        for (int row = 0; row < ROWS; row++)
        {
            for (int column = 0; column < COLUMNS; column++)
            {
                cells[column][row] = (byte)in.read();
            }
        }
        // The second pass runs only after every cell is filled. It writes each id back and sets or
        // clears its bit, so no solid bit from the previous level survives.
        for (int column = 0; column < COLUMNS; column++)
        {
            for (int row = 0; row < ROWS; row++)
            {
                setTile(column, row, cells[column][row]);
            }
        }
    }

    /** The tile id at (column, row); 0 outside the map. */
    public short tileAt(int x, int y)
    {
        if (x < 0 || x >= COLUMNS || y < 0 || y >= ROWS)
        {
            return 0;
        }
        // The value comes from a signed byte, so ids above 127 come back negative.
        return cells[x][y];
    }

    /** True inside the map where the tile is not solid. */
    public boolean isOpen(int x, int y)
    {
        // Reads solidRows, not cells, so it reflects the last setTile() or load(). Outside the map
        // counts as closed, although tileAt() reports 0, which isSolid() treats as open.
        return x >= 0 && x < COLUMNS && y >= 0 && y < ROWS && (solidRows[x] & 1 << y) == 0;
    }

    /** Changes one tile, its solid bit and its picture. */
    public void setTile(int x, int y, int id)
    {
        cells[x][y] = (byte)id;
        if (isSolid(id))
        {
            solidRows[x] |= 1 << y;
        }
        else
        {
            solidRows[x] &= ~(1 << y);
        }
        refreshTile(x, y);
    }

    /** Redraws the tile at (x, y) in the map picture. */
    public void refreshTile(int x, int y)
    {
        Graphics g = picture.getGraphics();
        g.setColor(0x203060);
        // The cell is filled with the background first, so a tile cleared to id 0 shows no old
        // art.
        g.fillRect(x * 22, y * 14, 22, 14);
        // Masking makes the id 0-255 again. The art is offset so that cell (id % 16, id / 16)
        // lands on the tile; for example, id 35 shifts the sheet by (-66, -28).
        int id = cells[x][y] & 0xff;
        if (id != 0)
        {
            // The clip keeps the whole-sheet draw inside this one 22 x 14 cell.
            g.setClip(x * 22, y * 14, 22, 14);
            g.drawImage(art, x * 22 - id % 16 * 22, y * 14 - id / 16 * 14, Graphics.TOP | Graphics.LEFT);
        }
    }
}
