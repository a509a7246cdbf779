/*
 * Loads palette-indexed images from two resource formats and draws them into a PixelBuffer's int
 * pixel array. A BMP resource yields a row-major grid of palette indices, which drawTile cuts into
 * fixed-size tiles, skipping color 0xFF00FF. An SPRT resource yields a frame table plus a run-code
 * stream, which drawRle decodes line by line. drawRle's blended path and Sprite's indexed path mix
 * colors through blendPixel using the static weights that setBlend sets. Those statics are shared
 * by every bitmap and by Sprite, so a weight change affects all later blended draws.
 */
import java.io.InputStream;

public final class PaletteBitmap
{
	public int width;
	public int height;
	/**
	 * Number of palette entries read from the resource; for BMP a stored count of zero becomes
	 * 256.
	 */
	private int paletteSize;
	/**
	 * Number of frames in an SPRT resource; the per-frame tables hold one extra slot, so
	 * offsets[entryCount] marks where the last frame's lines end.
	 */
	private int entryCount;
	/**
	 * Colors packed as 0xRRGGBB with no alpha byte.
	 */
	public int[] palette;
	/**
	 * Pixel indices in row-major order for a BMP resource, or the raw run-code stream for an SPRT
	 * resource, where width is 1 and height is the stream's byte length.
	 */
	public byte[] data;
	/**
	 * Per-line start positions into data for SPRT frames; only one of indices16 and indices32 is
	 * filled, chosen by bit 0 of the flags byte.
	 */
	private short[] indices16;
	private int[] indices32;
	/**
	 * Index of each frame's first entry in the line-position table; a frame's lines run up to the
	 * next frame's offset.
	 */
	private short[] offsets;
	/**
	 * Frame widths in pixels, stored as bytes or, with flags bit 1, as 16-bit values; drawRle caps
	 * the drawn width with them.
	 */
	private byte[] sizes8;
	private short[] sizes16;
	/**
	 * Per-frame offset added to every palette index, so frames can share one palette while using
	 * different parts of it.
	 */
	private short[] bases;
	/**
	 * setBlend stores these weights in 128ths: blendPixel multiplies by the weight and shifts
	 * right by 7, so a weight of 128 keeps a channel unchanged.
	 */
	public static int blendWeightSrc = 100;
	public static int blendWeightDst = 0;
	/**
	 * When true, drawRle and Sprite's indexed path blend through blendPixel instead of copying
	 * colors.
	 */
	public static boolean blendEnabled = false;

	private PaletteBitmap() {
	}

	/**
	 * Converts percentages into 128ths; for example, 50 becomes 50 * 128 / 100 = 64 and 100
	 * becomes 128.
	 */
	public static void setBlend(int source, int destination) {
		blendWeightSrc = (source << 7) / 100;
		blendWeightDst = (destination << 7) / 100;
		blendEnabled = (source != 128) || (destination != 0);
	}

	/**
	 * Returns null when reading throws; an unrecognized header returns a bitmap with zero size and
	 * no palette or data.
	 */
	static PaletteBitmap load(String name)
	{
		PaletteBitmap bitmap = new PaletteBitmap();
		try
		{
			InputStream stream;
			int b0 = (stream = ResourceLoader.openResource(name)).read();
			int b1 = stream.read();
			int b2 = stream.read();
			int b3 = stream.read();

			// "SPRT": run-length encoded frames
			if ((b0 == 83) && (b1 == 80) && (b2 == 82) && (b3 == 84))
			{
				int flags;
				// Flags bit 1 selects 16-bit frame widths, and bit 0 selects 3-byte line
				// positions.
				int wideSizes = ((flags = stream.read()) & 2) != 0 ? 1 : 0;
				int wideLines = flags & 1;
				bitmap.paletteSize = ResourceLoader.readValue(stream);
				bitmap.palette = new int[bitmap.paletteSize];
				for (int k = 0; k < bitmap.paletteSize; k++)
				{
					int r = stream.read() & 0xFF;
					int g = stream.read() & 0xFF;
					int b = stream.read() & 0xFF;
					bitmap.palette[k] = (r << 16) + (g << 8) + b;
				}

				bitmap.entryCount = ResourceLoader.readValue(stream);
				bitmap.offsets = new short[bitmap.entryCount + 1];
				bitmap.bases = new short[bitmap.entryCount + 1];
				if (wideSizes != 0)
				{
					bitmap.sizes16 = new short[bitmap.entryCount + 1];
				}
				else
				{
					bitmap.sizes8 = new byte[bitmap.entryCount + 1];
				}
				// Reads entryCount + 1 records, so the extra offset entry gives the total line
				// count used below.
				for (int k = 0; k <= bitmap.entryCount; k++)
				{
					bitmap.offsets[k] = (short)ResourceLoader.readValue(stream);
					bitmap.bases[k] = (short)ResourceLoader.readValue(stream);
					if (wideSizes != 0)
					{
						bitmap.sizes16[k] = (short)ResourceLoader.readValue(stream);
					}
					else
					{
						bitmap.sizes8[k] = (byte)stream.read();
					}
				}
				// The last offset is the number of line positions that follow; for example, frames
				// of 10, 12 and 8 lines end at 30.
				int lineCount = bitmap.offsets[bitmap.entryCount] & 0xFFFF;
				if (wideLines == 1)
				{
					bitmap.indices32 = new int[lineCount];
					// Each position is a little-endian value of three bytes, so it can address run
					// data past 65535 bytes.
					for (int k = 0; k < lineCount; k++)
					{
						bitmap.indices32[k] = stream.read() & 0xFF;
						bitmap.indices32[k] += (stream.read() & 0xFF) << 8;
						bitmap.indices32[k] += (stream.read() & 0xFF) << 16;
					}
				}
				else
				{
					bitmap.indices16 = new short[lineCount];
					// Two-byte little-endian positions; drawRle masks them with 0xFFFF, so values
					// above 32767 stay positive.
					for (int k = 0; k < lineCount; k++)
					{
						bitmap.indices16[k] = (short)(stream.read() & 0xFF);
						bitmap.indices16[k] += (stream.read() & 0xFF) << 8;
					}
				}

				// The run stream length is a 3-byte little-endian count, stored as height with
				// width 1 so that data.length equals it.
				bitmap.height = stream.read() & 0xFF;
				bitmap.height += (stream.read() & 0xFF) << 8;
				bitmap.height += (stream.read() & 0xFF) << 16;
				bitmap.width = 1;
				bitmap.data = new byte[bitmap.width * bitmap.height];
				for (int k = 0; k < bitmap.width * bitmap.height; k++)
				{
					bitmap.data[k] = (byte)stream.read();
				}
			}
			else if ((b0 == 66) && (b1 == 77))
			{
				// 8-bit BMP: skip to the width field
				for (int k = 0; k < 14; k++)
					stream.read();
				// Header fields are read at fixed positions, and the code treats the image as
				// uncompressed with one index byte per pixel after the palette.
				bitmap.width = ResourceLoader.readValue(stream);
				stream.read();
				stream.read();
				bitmap.height = ResourceLoader.readValue(stream);
				for (int k = 0; k < 4; k++)
					stream.read();
				ResourceLoader.readValue(stream);
				for (int k = 0; k < 16; k++)
					stream.read();
				bitmap.paletteSize = ResourceLoader.readValue(stream);
				// In BMP, a colors-used count of zero means the full 256-entry table for an 8-bit
				// image.
				if (bitmap.paletteSize == 0)
					bitmap.paletteSize = 256;
				for (int k = 0; k < 6; k++)
					stream.read();
				bitmap.palette = new int[bitmap.paletteSize];
				// BMP palette entries are stored as blue, green, red, then a reserved byte that is
				// dropped.
				for (int k = 0; k < bitmap.paletteSize; k++)
				{
					int b = stream.read() & 0xFF;
					int g = stream.read() & 0xFF;
					int r = stream.read() & 0xFF;
					stream.read();
					bitmap.palette[k] = (r << 16) + (g << 8) + b;
				}

				bitmap.data = new byte[bitmap.width * bitmap.height];
				// rows are stored bottom-up and padded to 4 bytes
				for (int row = 0; row < bitmap.height; row++)
				{
					// The first row in the file is the bottom image row, so it lands at offset
					// (height - 1) * width.
					int pos = (bitmap.height - row - 1) * bitmap.width;
					int col;
					for (col = 0; col < bitmap.width; col++)
					{
						bitmap.data[pos++] = (byte)stream.read();
					}
					// Rounds width up to a multiple of 4; for example, width 5 reads 3 padding
					// bytes per row.
					for (; col < (bitmap.width + 3 & ~3); col++)
					{
						stream.read();
					}
				}
			}

			stream.close();
			return bitmap;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Counts whole tiles in the sheet; for example, a 64x32 sheet of 16x16 tiles gives 2048 / 256
	 * = 8.
	 */
	final int tileCount()
	{
		return this.width * this.height / (ResourceLoader.tileWidth * ResourceLoader.tileHeight);
	}

	final void drawTile(PixelBuffer surface, int x, int y, int tile, int flip, boolean clip)
	{
		// Flip bit 0 mirrors the tile horizontally and bit 1 vertically. With clip set, the tile
		// is cut to the screen area inside the ResourceLoader margins, and srcX/srcY record how
		// many tile columns and rows fall off the left and top.
		int tileW = ResourceLoader.tileWidth;
		int tileH = ResourceLoader.tileHeight;
		int srcY = 0;
		int h = tileH;
		int srcX = 0;
		int w = tileW;
		if (clip)
		{
			if (x < ResourceLoader.marginLeft)
			{
				srcX = ResourceLoader.marginLeft - x;
				w -= srcX;
				x = ResourceLoader.marginLeft;
			}
			if (y < ResourceLoader.marginTop)
			{
				srcY = ResourceLoader.marginTop - y;
				h -= srcY;
				y = ResourceLoader.marginTop;
			}
			if (x + w > ResourceLoader.screenWidth - ResourceLoader.marginRight)
			{
				w = ResourceLoader.screenWidth - ResourceLoader.marginRight - x;
			}
			if (y + h > ResourceLoader.screenHeight - ResourceLoader.marginBottom)
			{
				h = ResourceLoader.screenHeight - ResourceLoader.marginBottom - y;
			}
		}

		if ((w > 0) && (h > 0))
		{
			// Tiles are numbered row-major across the sheet: with width 64 and 16-pixel tiles
			// there are 4 per row, so tile 5 is row 1, column 1, and starts at pixel 16 + 16 * 64.
			int tilesPerRow = this.width / tileW;
			int tileRow = tile / tilesPerRow;
			int src = (tile % tilesPerRow) * tileW + (tileRow * tileH + srcY) * this.width + srcX;
			int[] target = surface.pixels;
			int dst = x + surface.width * y;
			int stride = surface.width;
			int step = 1;
			// A tile index whose row falls outside the sheet draws nothing.
			if ((tileRow >= 0) && (tileRow * tileH < this.height))
			{
				// Mirroring writes right to left from the last visible column, and the source
				// start moves to column tileW - w - srcX, so the columns cut off on the left come
				// from the tile's right side; with tileW 16, srcX 4 and w 12, source columns 0..11
				// land in tile columns 15..4.
				if ((flip & 1) != 0)
				{
					step = -1;
					dst += w - 1;
					src += tileW - w - srcX - srcX;
				}
				// Vertical mirroring does the same with rows and makes the destination stride
				// negative, so rows are written upward.
				if ((flip & 2) != 0)
				{
					dst += (h - 1) * stride;
					src += (tileH - h - srcY - srcY) * this.width;
					stride = -stride;
				}
				for (int row = 0; row < h; row++)
				{
					int d = dst + row * stride;
					int s = src + row * this.width;
					for (int col = 0; col < w; col++)
					{
						int color;
						// 0xFF00FF is the transparent key and leaves the surface pixel unchanged.
						if ((color = this.palette[this.data[s] & 0xFF]) != 16711935)
							target[d] = color;
						s++;
						d += step;
					}
				}
				return;
			}
			return;
		}
	}

	/**
	 * Mixes two 0xRRGGBB colors per channel as (source * blendWeightSrc + destination *
	 * blendWeightDst) / 128. Each channel is clamped to its own byte, so a sum above full
	 * intensity never spills into the next channel. Red is shifted down before multiplying to keep
	 * the product inside int range, and nothing is lost because its low bits are zero. For
	 * example, 0x808080 over black with weights 64 and 0 gives 0x404040; the result has no alpha
	 * byte.
	 */
	public static final int blendPixel(int source, int destination) {
		int r = ((source & 0xFF0000) >> 7) * blendWeightSrc + ((destination & 0xFF0000) >> 7) * blendWeightDst;

		int g = ((source & 0xFF00) * blendWeightSrc + (destination & 0xFF00) * blendWeightDst) >> 7;

		int b = ((source & 0xFF) * blendWeightSrc + (destination & 0xFF) * blendWeightDst) >> 7;

		// Negative weights can make a channel negative; it is clamped to 0.
		if (r < 0)
			r = 0;
		else if (r > 16711680)
			r = 16711680;

		if (g < 0)
			g = 0;
		else if (g > 65280)
			g = 65280;

		if (b < 0)
			b = 0;
		else if (b > 255)
		{
			b = 255;
		}

		// The masks drop the fractional bits that the green and blue shifts leave below each
		// channel.
		return r & 0xFF0000 | g & 0xFF00 | b & 0xFF;
	}

	// draws one run blended into the target; returns the new read position
	private int decodeRun(int type, int count, int pos, int[] target, int dst, int step, int paletteBase) {
		// Literal types 64 and 128 consume one index byte per pixel, and fill type 192 consumes a
		// single byte. Skip runs (type 0) write nothing and leave pos unchanged; the caller moves
		// dst past the run itself.
		switch (type)
		{
		case 64:
			while (count-- != 0)
			{
				target[dst] = blendPixel(this.palette[paletteBase + (this.data[pos++] & 0xFF)], target[dst]);
				dst += step;
			}
			return pos;
		case 128:
			while (count-- != 0)
			{
				int index;
				// Type 128 treats raw index 0 as transparent, before the palette base is added.
				if ((index = this.data[pos++] & 0xFF) != 0)
					target[dst] = blendPixel(this.palette[paletteBase + index], target[dst]);
				dst += step;
			}
			return pos;
		case 192:
		{
			int color = this.palette[paletteBase + (this.data[pos++] & 0xFF)];
			while (count-- != 0)
			{
				target[dst] = blendPixel(color, target[dst]);
				dst += step;
			}
			return pos;
		}
		default:
			break;
		}
		return pos;
	}

	// run codes: 0 = skip, 64 = literal indices, 128 = literal with index 0 transparent, 192 = fill
	final void drawRle(PixelBuffer surface, int x, int y, int frame, int flip, boolean hidden)
	{
		// skipX and skipY count frame columns and lines that fall before the visible area in
		// drawing order. With hidden set, the clipping is computed but nothing is written.
		int skipX = 0;
		int skipY = 0;
		// Frame numbers outside 0..entryCount-1 draw nothing.
		if ((frame >= 0) && (frame < this.entryCount))
		{
			short base = this.bases[frame];
			int stepX;
			int w;
			if ((flip & 1) == 0)
			{
				if (x < surface.clipX)
				{
					skipX = surface.clipX - x;
					x = surface.clipX;
				}
				stepX = 1;
				w = surface.clipRight - x;
			}
			else
			{
				// When mirrored, x is the exclusive right edge: x - 1 is the first column drawn
				// and drawing moves left. For example, x 100 with clipRight 90 gives skipX 10 and
				// a start at column 89.
				x--;
				if (x >= surface.clipRight)
				{
					skipX = x - surface.clipRight + 1;
					x = surface.clipRight - 1;
				}
				stepX = -1;
				w = x - surface.clipX + 1;
			}

			// Caps the width at the frame's stored width minus the skipped columns; for example,
			// width 40, skipX 10 and a wide clip give w 30.
			if (this.sizes8 != null)
			{
				if (w + skipX > (this.sizes8[frame] & 0xFF))
					w = (this.sizes8[frame] & 0xFF) - skipX;
			}
			else if (w + skipX > (this.sizes16[frame] & 0xFFFF))
			{
				w = (this.sizes16[frame] & 0xFFFF) - skipX;
			}

			if (w <= 0)
				return;

			int stepY;
			int h;
			if ((flip & 2) == 0)
			{
				if (y < surface.clipY)
				{
					skipY = surface.clipY - y;
					y = surface.clipY;
				}
				stepY = 1;
				h = surface.clipBottom - y;
			}
			else
			{
				// Vertical mirroring likewise treats y as the exclusive bottom edge and draws
				// upward.
				y--;
				if (y >= surface.clipBottom)
				{
					skipY = y - surface.clipBottom + 1;
					y = surface.clipBottom - 1;
				}
				stepY = -1;
				h = y - surface.clipY + 1;
			}

			if (h <= 0)
				return;

			// Skipped rows are handled by starting at a later line entry; the line count is
			// limited both by the frame's own lines and by the visible height.
			int line = (this.offsets[frame] & 0xFFFF) + skipY;
			int lines;
			if ((lines = (this.offsets[frame + 1] & 0xFFFF) - line) > h)
				lines = h;

			if (!hidden)
			{
				int[] target = surface.pixels;
				int row = 0;
				while (row < lines)
				{
					// Each line's run data is found through the line table, so a run cut short at
					// the right edge never has to be read to its end.
					int pos = this.indices16 != null ? this.indices16[line] & 0xFFFF : this.indices32[line];
					int remaining = w;
					int toSkip = skipX;
					int dst = x + y * surface.width;
					if (!blendEnabled)
					{
						// Consumes runs that lie wholly before the visible area: fill runs own one
						// color byte, literals own len bytes and skip runs own none. A run that
						// straddles the edge is split; for example, toSkip 5 and a literal of 8
						// jumps 5 index bytes and draws the last 3.
						while (toSkip > 0)
						{
							byte code;
							// Each code byte holds the run type in its top two bits and a length
							// of 0..63 in the low six.
							int type = (code = this.data[pos++]) & 0xC0;
							int len;
							if ((len = code & 0x3F) > toSkip)
							{
								int count = len - toSkip;
								if ((type == 64) || (type == 128))
									pos += toSkip;
								if (count > remaining)
									count = remaining;
								remaining -= count;
								if (stepX > 0)
								{
									switch (type)
									{
									case 0:
										dst += count;
										break;
									case 64:
										while (count-- != 0)
										{
											target[dst] = this.palette[base + (this.data[pos++] & 0xFF)];
											dst++;
										}
										break;
									case 128:
										while (count-- != 0)
										{
											int index;
											if ((index = this.data[pos++] & 0xFF) != 0)
												target[dst] = this.palette[base + index];
											dst++;
										}
										break;
									case 192:
									{
										int color = this.palette[base + (this.data[pos++] & 0xFF)];
										while (count-- != 0)
										{
											target[dst] = color;
											dst++;
										}
										break;
									}
									default:
										break;
									}
								}
								else
								{
									switch (type)
									{
									case 0:
										dst -= count;
										break;
									case 64:
										while (count-- != 0)
										{
											target[dst] = this.palette[base + (this.data[pos++] & 0xFF)];
											dst--;
										}
										break;
									case 128:
										while (count-- != 0)
										{
											int index;
											if ((index = this.data[pos++] & 0xFF) != 0)
												target[dst] = this.palette[base + index];
											dst--;
										}
										break;
									case 192:
									{
										int color = this.palette[base + (this.data[pos++] & 0xFF)];
										while (count-- != 0)
										{
											target[dst] = color;
											dst--;
										}
										break;
									}
									default:
										break;
									}
								}
								// The straddling run ends the skip phase; continue re-tests toSkip
								// and leaves the loop.
								toSkip = 0;
								continue;
							}
							toSkip -= len;
							if (type == 192)
							{
								pos++;
								continue;
							}
							if (type != 0)
								pos += len;
						}
						// Draws runs until w pixels are covered, truncating the last run to what
						// remains.
						while (remaining > 0)
						{
							byte code;
							int type = (code = this.data[pos++]) & 0xC0;
							int len;
							if ((len = code & 0x3F) > remaining)
								len = remaining;
							remaining -= len;
							if (stepX > 0)
							{
								switch (type)
								{
								case 0:
									dst += len;
									break;
								case 64:
									while (len-- != 0)
									{
										target[dst] = this.palette[base + (this.data[pos++] & 0xFF)];
										dst++;
									}
									break;
								case 128:
									while (len-- != 0)
									{
										int index;
										if ((index = this.data[pos++] & 0xFF) != 0)
											target[dst] = this.palette[base + index];
										dst++;
									}
									break;
								case 192:
								{
									int color = this.palette[base + (this.data[pos++] & 0xFF)];
									while (len-- != 0)
									{
										target[dst] = color;
										dst++;
									}
									break;
								}
								default:
									break;
								}
							}
							else
							{
								switch (type)
								{
								case 0:
									dst -= len;
									break;
								case 64:
									while (len-- != 0)
									{
										target[dst] = this.palette[base + (this.data[pos++] & 0xFF)];
										dst--;
									}
									break;
								case 128:
									while (len-- != 0)
									{
										int index;
										if ((index = this.data[pos++] & 0xFF) != 0)
											target[dst] = this.palette[base + index];
										dst--;
									}
									break;
								case 192:
								{
									int color = this.palette[base + (this.data[pos++] & 0xFF)];
									while (len-- != 0)
									{
										target[dst] = color;
										dst--;
									}
									break;
								}
								default:
									break;
								}
							}
						}
						// dst is recomputed from y for each line, so stepping y moves one row
						// down, or up when mirrored.
						y += stepY;
					}
					else
					{
						// Uses the same run split as the unblended path, but draws each run's
						// pixels through decodeRun.
						while (toSkip > 0)
						{
							byte code;
							int type = (code = this.data[pos++]) & 0xC0;
							int len;
							if ((len = code & 0x3F) > toSkip)
							{
								int count = len - toSkip;
								if ((type == 64) || (type == 128))
									pos += toSkip;
								if (count > remaining)
									count = remaining;
								// decodeRun advances only pos, so dst is moved here by the run
								// length.
								pos = decodeRun(type, count, pos, surface.pixels, dst, stepX, base);
								if (stepX > 0)
									dst += count;
								else
									dst -= count;
								remaining -= count;
								toSkip = 0;
								continue;
							}
							toSkip -= len;
							if (type == 192)
							{
								pos++;
								continue;
							}
							if (type != 0)
								pos += len;
						}
						int len;
						for (; remaining > 0; remaining -= len)
						{
							byte code;
							int type = (code = this.data[pos++]) & 0xC0;
							if ((len = code & 0x3F) > remaining)
								len = remaining;
							pos = decodeRun(type, len, pos, surface.pixels, dst, stepX, base);
							if (stepX > 0)
								dst += len;
							else
								dst -= len;
						}
						y += stepY;
					}
					row++;
					line++;
				}
			}
			return;
		}
	}
}
