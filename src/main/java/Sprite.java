/*
 * Holds a drawable image in one of three forms and copies it into a PixelBuffer within its clip
 * rectangle. A resource starting with "BM" is decoded by PaletteBitmap into palette indices. Any
 * other resource goes through ResourceLoader.loadImage and is packed into 16-bit pixels, with an
 * alpha plane added once a pixel is not fully opaque. draw picks the alpha, indexed or 16-bit path
 * from which arrays are set. The alpha path overwrites the shared PaletteBitmap blend weights and
 * restores them afterwards.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	int width;
	int height;

	private int[] palette;
	private byte[] indices;
	/**
	 * Pixels packed with bit 15 set when alpha is at least 128, then 5 bits each of red, green and
	 * blue.
	 */
	private short[] pixels;
	/**
	 * Halved alpha per pixel (0..127), used by draw as the source weight in 128ths; null when
	 * every pixel was opaque.
	 */
	private byte[] alpha;
	/**
	 * True when the palette contains 0xFF00FF, which selects the draw paths that skip those
	 * pixels.
	 */
	private boolean hasColorKey;

	public final int getWidth() { return width; }
	public final int getHeight() { return height; }

	public static Sprite load(String name)
	{
		// Returns null when reading throws, and an empty sprite (size 0, no pixel arrays) when the
		// image cannot be loaded; draw returns at once for such a sprite.
		try
		{
			InputStream stream = ResourceLoader.openResource(name);
			int first = stream.read();
			int second = stream.read();
			stream.close();
			Sprite sprite = new Sprite();
			// "BM": indexed bitmap with a palette
			if ((first == 66) && (second == 77))
			{
				PaletteBitmap bitmap;
				// The stream was closed after peeking, so PaletteBitmap.load reopens the resource;
				// the sprite then uses the bitmap's data and palette arrays directly.
				if ((bitmap = PaletteBitmap.load(name)) != null)
				{
					sprite.width = bitmap.width;
					sprite.height = bitmap.height;
					sprite.indices = bitmap.data;
					sprite.palette = bitmap.palette;
					for (int k = 0; k < sprite.palette.length; k++)
					{
						// magenta marks transparent pixels
						if (sprite.palette[k] == 16711935)
						{
							sprite.hasColorKey = true;
							break;
						}
					}
				}
				return sprite;
			}
			Image image;
			if ((image = ResourceLoader.loadImage(name, null)) == null)
				return sprite;
			Sprite result = new Sprite();
			result.width = image.getWidth();
			result.height = image.getHeight();
			// the image is read in chunks of at most 16384 pixels
			int bufferSize = result.width * result.height;
			if (bufferSize > 16384)
				bufferSize = 16384;
			// For example, a 200x100 image caps the buffer at 16384, giving 81 rows per chunk and
			// 2 chunks, the last shrunk to 19 rows. An image wider than 16384 makes rowsPerChunk
			// 0, the division throws, and load returns null.
			int rowsPerChunk = bufferSize / result.width;
			int chunkCount = (result.height + rowsPerChunk - 1) / rowsPerChunk;
			int rowsLeft = result.height;
			int pos = 0;
			int chunkY = 0;
			result.pixels = new short[result.width * result.height];
			int[] buffer = new int[bufferSize];
			for (int chunk = 0; chunk < chunkCount; chunk++)
			{
				int src = 0;
				image.getRGB(buffer, 0, result.width, 0, chunkY, result.width, rowsPerChunk);
				for (int row = 0; row < rowsPerChunk; row++)
				{
					for (int col = 0; col < result.width; col++)
					{
						// For example, 0xFFFF8040 packs to 0x8000 | 31 << 10 | 16 << 5 | 8.
						int argb = buffer[src++];
						int alphaValue = (argb & 0xFF000000) >>> 24;
						if (result.alpha == null)
						{
							// the alpha plane is created on the first translucent pixel
							if (alphaValue != 255)
							{
								result.alpha = new byte[result.width * result.height];
								for (int k = 0; k < pos; k++)
									result.alpha[k] = -128;
								result.alpha[pos] = (byte)(alphaValue >> 1);
							}
						}
						else
						{
							result.alpha[pos] = (byte)(alphaValue >> 1);
						}
						// top alpha bit followed by 5:5:5 RGB
						result.pixels[pos++] = (short)((argb & 0x80000000) >> 16 | (argb & 0xF80000) >> 9 | (argb & 0xF800) >> 6
								| (argb & 0xF8) >> 3);
					}
				}
				rowsLeft -= rowsPerChunk;
				chunkY += rowsPerChunk;
				// The final chunk reads only the rows left, so getRGB stays inside the image.
				if (rowsLeft < rowsPerChunk)
					rowsPerChunk = rowsLeft;
			}
			return result;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	final void draw(PixelBuffer surface, int x, int y)
	{
		// srcX and srcY are the sprite columns and rows cut off on the left and top by the surface
		// clip rectangle.
		int srcX = 0;
		int srcY = 0;
		if (x < surface.clipX)
		{
			srcX = surface.clipX - x;
			x = surface.clipX;
		}
		int w;
		if ((w = surface.clipRight - x) + srcX > this.width)
			w = this.width - srcX;
		if (w <= 0)
			return;
		if (y < surface.clipY)
		{
			srcY = surface.clipY - y;
			y = surface.clipY;
		}
		int h;
		if ((h = surface.clipBottom - y) + srcY > this.height)
			h = this.height - srcY;
		if (h <= 0)
			return;
		int[] target = surface.pixels;
		// Only pixels with bit 15 set are drawn, blended against the surface with weight
		// alpha/128; fainter pixels are skipped. The shared weights are overwritten per pixel and
		// restored afterwards, so later blended draws see their own settings.
		if ((this.alpha != null) && (this.pixels != null))
		{
			int savedSrc = PaletteBitmap.blendWeightSrc;
			int savedDst = PaletteBitmap.blendWeightDst;
			for (int row = 0; row < h; row++)
			{
				int src = (row + srcY) * this.width + srcX;
				int dst = (y + row) * surface.width + x;
				for (int col = 0; col < w; col++)
				{
					short s = this.pixels[src++];
					// Expands each 5-bit channel back to the top of its byte; for example, red 31
					// becomes 0xF8.
					int rgb = (s << 9 & 0xF80000) | (s << 6 & 0xF800) | (s << 3 & 0xF8);
					if ((s & 0x8000) == 32768)
					{
						PaletteBitmap.blendWeightSrc = (this.alpha[src - 1] & 0xFF);
						PaletteBitmap.blendWeightDst = (128 - PaletteBitmap.blendWeightSrc);
						target[dst] = PaletteBitmap.blendPixel(rgb, target[dst]);
					}
					dst++;
				}
			}
			PaletteBitmap.blendWeightSrc = savedSrc;
			PaletteBitmap.blendWeightDst = savedDst;
			return;
		}
		if (this.indices != null)
		{
			if (PaletteBitmap.blendEnabled)
			{
				if (!this.hasColorKey)
				{
					for (int row = 0; row < h; row++)
					{
						int src = (row + srcY) * this.width + srcX;
						int dst = (y + row) * surface.width + x;
						for (int col = 0; col < w; col++)
						{
							target[dst] = PaletteBitmap.blendPixel(this.palette[this.indices[src++] & 0xFF], target[dst]);
							dst++;
						}
					}
				}
				else
				{
					for (int row = 0; row < h; row++)
					{
						int src = (row + srcY) * this.width + srcX;
						int dst = (y + row) * surface.width + x;
						for (int col = 0; col < w; col++)
						{
							int color;
							if ((color = this.palette[this.indices[src++] & 0xFF]) != 16711935)
								target[dst] = PaletteBitmap.blendPixel(color, target[dst]);
							dst++;
						}
					}
				}
			}
			else if (!this.hasColorKey)
			{
				for (int row = 0; row < h; row++)
				{
					int src = (row + srcY) * this.width + srcX;
					int dst = (y + row) * surface.width + x;
					for (int col = 0; col < w; col++)
					{
						target[dst] = this.palette[this.indices[src++] & 0xFF];
						dst++;
					}
				}
			}
			else
			{
				for (int row = 0; row < h; row++)
				{
					int src = (row + srcY) * this.width + srcX;
					int dst = (y + row) * surface.width + x;
					for (int col = 0; col < w; col++)
					{
						int color;
						if ((color = this.palette[this.indices[src++] & 0xFF]) != 16711935)
							target[dst] = color;
						dst++;
					}
				}
			}
		}
		else
		{
			for (int row = 0; row < h; row++)
			{
				int src = (row + srcY) * this.width + srcX;
				int dst = (y + row) * surface.width + x;
				for (int col = 0; col < w; col++)
				{
					short s;
					// Pixels without bit 15 are transparent; opaque ones are written with a full
					// alpha byte.
					if (((s = this.pixels[src++]) & 0x8000) == 32768)
					{
						target[dst] = 0xFF000000 | (s << 9 & 0xF80000) | (s << 6 & 0xF800) | (s << 3 & 0xF8);
					}
					dst++;
				}
			}
		}
	}
}
