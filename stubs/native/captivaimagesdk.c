/*
 * Stand-in for the native image library "captivaimagesdk" that CaptureImage loads with
 * System.loadLibrary. The real library can't be had here, so this one is written from its Java
 * callers (RawImage, FileHelper, CaptureImage and CameraActivity) and does the image work itself,
 * with Debian's libjpeg, libpng and libtiff for the codecs. Its addLicenseKey is a licence check
 * and always refuses.
 *
 * An image is colour (RGB, three bytes a pixel), gray (one byte) or binary (one byte, 0 black or
 * 255 white). The long a Java RawImage holds in _rawImage is the address of its Image.
 */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <png.h>
#include <tiffio.h>

enum { KIND_NONE, KIND_COLOR, KIND_GRAY, KIND_BINARY };

/* Quality measure kinds: the ordinals of CaptureImage.MEASURE_QUALITY_KINDS. */
enum { MEASURE_NONE, MEASURE_GLARE, MEASURE_QUADRILATERAL, MEASURE_PERSPECTIVE };

/* The largest image that checkProcessingConstraints accepts. */
#define MAX_SIDE 32767
#define MAX_PIXELS 100000000LL
/* autoCrop's threshold between content and the background at the border. */
#define AUTOCROP_THRESHOLD 32.0
/* findQuadrilateral works on a copy no longer than this, needs the document this much lighter
   than its background, and at least this share (in percent) of the picture. */
#define FIND_SIZE 400
#define FIND_CONTRAST 40
#define FIND_AREA_PERCENT 10
/* Glare counts pixels at least this light as blown out. */
#define GLARE_LEVEL 250

typedef struct {
	int width, height, kind;
	unsigned char *pixels;
} Image;

typedef struct {
	unsigned char *data;
	size_t size, cap, pos;
} Buffer;

static int channels(const Image *im) { return im->kind == KIND_COLOR ? 3 : 1; }

static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

static int has_pixels(const Image *im) { return im && im->pixels && im->width > 0 && im->height > 0; }

static Image *image_new(int width, int height, int kind)
{
	Image *im = calloc(1, sizeof(Image));
	if (!im) return NULL;
	im->width = width;
	im->height = height;
	im->kind = kind;
	if (width > 0 && height > 0) {
		im->pixels = malloc((size_t) width * height * channels(im));
		if (!im->pixels) {
			free(im);
			return NULL;
		}
	}
	return im;
}

static void image_free(Image *im)
{
	if (im) {
		free(im->pixels);
		free(im);
	}
}

/* dst takes over src's pixels; src's shell is freed. */
static void image_take(Image *dst, Image *src)
{
	free(dst->pixels);
	*dst = *src;
	free(src);
}

static int lum(const Image *im, size_t i)
{
	const unsigned char *p;
	if (im->kind != KIND_COLOR) return im->pixels[i];
	p = im->pixels + 3 * i;
	return (299 * p[0] + 587 * p[1] + 114 * p[2] + 500) / 1000;
}

/* A gray copy, each block of factor x factor pixels becoming its mean. */
static Image *decimate(const Image *im, int factor)
{
	int w, h, x, y, i, j;
	Image *out;
	if (factor < 1) factor = 1;
	w = im->width / factor;
	h = im->height / factor;
	if (w < 1) w = 1;
	if (h < 1) h = 1;
	out = image_new(w, h, KIND_GRAY);
	if (!out) return NULL;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			long sum = 0, count = 0;
			for (j = y * factor; j < (y + 1) * factor && j < im->height; j++)
				for (i = x * factor; i < (x + 1) * factor && i < im->width; i++, count++)
					sum += lum(im, (size_t) j * im->width + i);
			out->pixels[(size_t) y * w + x] = (unsigned char) (count ? (sum + count / 2) / count : 0);
		}
	}
	return out;
}

static int buffer_put(Buffer *b, const void *p, size_t n)
{
	size_t end = b->pos + n;
	if (end > b->cap) {
		size_t cap = b->cap ? b->cap : 4096;
		unsigned char *data;
		while (cap < end) cap *= 2;
		data = realloc(b->data, cap);
		if (!data) return 0;
		memset(data + b->cap, 0, cap - b->cap);
		b->data = data;
		b->cap = cap;
	}
	memcpy(b->data + b->pos, p, n);
	b->pos = end;
	if (end > b->size) b->size = end;
	return 1;
}

/* ---------------------------------------------------------------- JPEG */

struct jpeg_failure {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void jpeg_fail(j_common_ptr cinfo) { longjmp(((struct jpeg_failure *) cinfo->err)->jump, 1); }

static void jpeg_quiet(j_common_ptr cinfo) { (void) cinfo; }

/* libjpeg's errors jump back to the caller's setjmp, and its warnings are not printed. */
static struct jpeg_error_mgr *jpeg_errors(struct jpeg_failure *err)
{
	jpeg_std_error(&err->mgr);
	err->mgr.error_exit = jpeg_fail;
	err->mgr.output_message = jpeg_quiet;
	return &err->mgr;
}

static Image *decode_jpeg(const unsigned char *data, size_t size)
{
	struct jpeg_decompress_struct cinfo;
	struct jpeg_failure err;
	Image *volatile im = NULL;

	cinfo.err = jpeg_errors(&err);
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		image_free(im);
		return NULL;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_mem_src(&cinfo, data, size);
	jpeg_read_header(&cinfo, TRUE);
	cinfo.out_color_space = cinfo.num_components == 1 ? JCS_GRAYSCALE : JCS_RGB;
	jpeg_start_decompress(&cinfo);
	im = image_new(cinfo.output_width, cinfo.output_height, cinfo.num_components == 1 ? KIND_GRAY : KIND_COLOR);
	if (!im) longjmp(err.jump, 1);
	while (cinfo.output_scanline < cinfo.output_height) {
		JSAMPROW row = im->pixels + (size_t) cinfo.output_scanline * im->width * channels(im);
		jpeg_read_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	return im;
}

static unsigned char *encode_jpeg(const Image *im, int quality, int xdpi, int ydpi, size_t *size)
{
	struct jpeg_compress_struct cinfo;
	struct jpeg_failure err;
	unsigned char *out = NULL;
	unsigned long length = 0;

	if (!has_pixels(im)) return NULL;
	cinfo.err = jpeg_errors(&err);
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		free(out);
		return NULL;
	}
	jpeg_create_compress(&cinfo);
	jpeg_mem_dest(&cinfo, &out, &length);
	cinfo.image_width = im->width;
	cinfo.image_height = im->height;
	cinfo.input_components = channels(im);
	cinfo.in_color_space = im->kind == KIND_COLOR ? JCS_RGB : JCS_GRAYSCALE;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, clamp(quality, 0, 100), TRUE);
	cinfo.write_JFIF_header = TRUE;
	cinfo.density_unit = 1; /* dots per inch */
	cinfo.X_density = (UINT16) clamp(xdpi, 1, 65535);
	cinfo.Y_density = (UINT16) clamp(ydpi, 1, 65535);
	jpeg_start_compress(&cinfo, TRUE);
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW row = im->pixels + (size_t) cinfo.next_scanline * im->width * channels(im);
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	*size = length;
	return out;
}

/* ---------------------------------------------------------------- PNG */

static Image *decode_png(const unsigned char *data, size_t size)
{
	png_image png;
	Image *im;
	int gray;

	memset(&png, 0, sizeof png);
	png.version = PNG_IMAGE_VERSION;
	if (!png_image_begin_read_from_memory(&png, data, size)) return NULL;
	gray = !(png.format & PNG_FORMAT_FLAG_COLOR);
	png.format = gray ? PNG_FORMAT_GRAY : PNG_FORMAT_RGB;
	im = image_new(png.width, png.height, gray ? KIND_GRAY : KIND_COLOR);
	if (!im) {
		png_image_free(&png);
		return NULL;
	}
	if (!png_image_finish_read(&png, NULL, im->pixels, 0, NULL)) {
		image_free(im);
		return NULL;
	}
	return im;
}

static void png_write_buffer(png_structp png, png_bytep p, png_size_t n)
{
	if (!buffer_put(png_get_io_ptr(png), p, n)) png_error(png, "out of memory");
}

static void png_flush_buffer(png_structp png) { (void) png; }

static unsigned char *encode_png(const Image *im, int xdpi, int ydpi, size_t *size)
{
	Buffer buffer = { 0 };
	png_structp png;
	png_infop info;
	int y;

	if (!has_pixels(im)) return NULL;
	png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
	info = png ? png_create_info_struct(png) : NULL;
	if (!info) {
		png_destroy_write_struct(&png, NULL);
		return NULL;
	}
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_write_struct(&png, &info);
		free(buffer.data);
		return NULL;
	}
	png_set_write_fn(png, &buffer, png_write_buffer, png_flush_buffer);
	png_set_IHDR(png, info, im->width, im->height, 8, im->kind == KIND_COLOR ? PNG_COLOR_TYPE_RGB : PNG_COLOR_TYPE_GRAY,
			PNG_INTERLACE_NONE, PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
	/* The density is kept in pixels per metre. */
	png_set_pHYs(png, info, (png_uint_32) (xdpi / 0.0254 + 0.5), (png_uint_32) (ydpi / 0.0254 + 0.5), PNG_RESOLUTION_METER);
	png_write_info(png, info);
	for (y = 0; y < im->height; y++)
		png_write_row(png, im->pixels + (size_t) y * im->width * channels(im));
	png_write_end(png, NULL);
	png_destroy_write_struct(&png, &info);
	*size = buffer.size;
	return buffer.data;
}

/* ---------------------------------------------------------------- TIFF */

static tsize_t tiff_read(thandle_t h, tdata_t p, tsize_t n)
{
	Buffer *b = (Buffer *) h;
	if (b->pos >= b->size) return 0;
	if ((size_t) n > b->size - b->pos) n = b->size - b->pos;
	memcpy(p, b->data + b->pos, n);
	b->pos += n;
	return n;
}

static tsize_t tiff_write(thandle_t h, tdata_t p, tsize_t n) { return buffer_put((Buffer *) h, p, n) ? n : -1; }

static toff_t tiff_seek(thandle_t h, toff_t offset, int whence)
{
	Buffer *b = (Buffer *) h;
	b->pos = (whence == SEEK_CUR ? b->pos : (whence == SEEK_END ? b->size : 0)) + offset;
	return b->pos;
}

static int tiff_close(thandle_t h) { (void) h; return 0; }

static toff_t tiff_size(thandle_t h) { return ((Buffer *) h)->size; }

static int tiff_map(thandle_t h, tdata_t *p, toff_t *n) { (void) h; (void) p; (void) n; return 0; }

static void tiff_unmap(thandle_t h, tdata_t p, toff_t n) { (void) h; (void) p; (void) n; }

static TIFF *tiff_open(Buffer *b, const char *mode)
{
	return TIFFClientOpen("memory", mode, (thandle_t) b, tiff_read, tiff_write, tiff_seek, tiff_close, tiff_size, tiff_map, tiff_unmap);
}

static Image *decode_tiff(const unsigned char *data, size_t size)
{
	Buffer buffer = { (unsigned char *) data, size, size, 0 };
	TIFF *tif = tiff_open(&buffer, "rm");
	uint32_t w = 0, h = 0, x, y;
	uint16_t bits = 1, samples = 1, photometric = PHOTOMETRIC_MINISWHITE;
	Image *im = NULL;
	int ok = 0;

	if (!tif) return NULL;
	TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &w);
	TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &h);
	TIFFGetFieldDefaulted(tif, TIFFTAG_BITSPERSAMPLE, &bits);
	TIFFGetFieldDefaulted(tif, TIFFTAG_SAMPLESPERPIXEL, &samples);
	TIFFGetField(tif, TIFFTAG_PHOTOMETRIC, &photometric);
	if (w > 0 && h > 0 && (uint64_t) w * h <= MAX_PIXELS) {
		if (bits == 1 && samples == 1) {
			unsigned char *line = _TIFFmalloc(TIFFScanlineSize(tif));
			im = image_new(w, h, KIND_BINARY);
			ok = line && im;
			for (y = 0; ok && y < h; y++) {
				ok = TIFFReadScanline(tif, line, y, 0) >= 0;
				for (x = 0; ok && x < w; x++) {
					int bit = (line[x >> 3] >> (7 - (x & 7))) & 1;
					int white = photometric == PHOTOMETRIC_MINISWHITE ? !bit : bit;
					im->pixels[(size_t) y * w + x] = white ? 255 : 0;
				}
			}
			if (line) _TIFFfree(line);
		}
		else {
			uint32_t *raster = _TIFFmalloc((tmsize_t) w * h * sizeof(uint32_t));
			im = image_new(w, h, KIND_COLOR);
			ok = raster && im && TIFFReadRGBAImageOriented(tif, w, h, raster, ORIENTATION_TOPLEFT, 0);
			for (x = 0; ok && x < w * h; x++) {
				im->pixels[3 * (size_t) x] = TIFFGetR(raster[x]);
				im->pixels[3 * (size_t) x + 1] = TIFFGetG(raster[x]);
				im->pixels[3 * (size_t) x + 2] = TIFFGetB(raster[x]);
			}
			if (raster) _TIFFfree(raster);
		}
	}
	TIFFClose(tif);
	if (!ok) {
		image_free(im);
		return NULL;
	}
	return im;
}

/* A binary image as a one-bit TIFF, CCITT group 4, black as 1. */
static unsigned char *encode_tiff(const Image *im, int xdpi, int ydpi, size_t *size)
{
	Buffer buffer = { 0 };
	TIFF *tif;
	unsigned char *line;
	int x, y, ok;

	if (!has_pixels(im) || im->kind != KIND_BINARY) return NULL;
	tif = tiff_open(&buffer, "w");
	if (!tif) return NULL;
	TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, (uint32_t) im->width);
	TIFFSetField(tif, TIFFTAG_IMAGELENGTH, (uint32_t) im->height);
	TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
	TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
	TIFFSetField(tif, TIFFTAG_PLANARCONFIG, PLANARCONFIG_CONTIG);
	TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
	TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
	TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
	TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, (uint32_t) im->height);
	TIFFSetField(tif, TIFFTAG_RESOLUTIONUNIT, RESUNIT_INCH);
	TIFFSetField(tif, TIFFTAG_XRESOLUTION, (float) xdpi);
	TIFFSetField(tif, TIFFTAG_YRESOLUTION, (float) ydpi);
	line = calloc((im->width + 7) / 8, 1);
	ok = line != NULL;
	for (y = 0; ok && y < im->height; y++) {
		memset(line, 0, (im->width + 7) / 8);
		for (x = 0; x < im->width; x++)
			if (im->pixels[(size_t) y * im->width + x] < 128) line[x >> 3] |= 0x80 >> (x & 7);
		ok = TIFFWriteScanline(tif, line, y, 0) >= 0;
	}
	free(line);
	TIFFClose(tif);
	if (!ok) {
		free(buffer.data);
		return NULL;
	}
	*size = buffer.size;
	return buffer.data;
}

/* ---------------------------------------------------------------- Processing */

static void crop(Image *im, int left, int top, int right, int bottom)
{
	Image *out;
	int y, c;
	left = clamp(left, 0, im->width);
	right = clamp(right, 0, im->width);
	top = clamp(top, 0, im->height);
	bottom = clamp(bottom, 0, im->height);
	if (!has_pixels(im) || right <= left || bottom <= top) return;
	out = image_new(right - left, bottom - top, im->kind);
	if (!out) return;
	c = channels(im);
	for (y = top; y < bottom; y++)
		memcpy(out->pixels + (size_t) (y - top) * out->width * c, im->pixels + ((size_t) y * im->width + left) * c, (size_t) out->width * c);
	image_take(im, out);
}

/* Each block of the source becomes the mean of its pixels; a binary image comes out gray. */
static void resize(Image *im, int width, int height)
{
	Image *out;
	int x, y, c, k;
	if (!has_pixels(im) || (width <= 0 && height <= 0)) return;
	if (width <= 0) width = (int) ((double) height * im->width / im->height + 0.5);
	if (height <= 0) height = (int) ((double) width * im->height / im->width + 0.5);
	if (width < 1) width = 1;
	if (height < 1) height = 1;
	out = image_new(width, height, im->kind == KIND_BINARY ? KIND_GRAY : im->kind);
	if (!out) return;
	c = channels(im);
	for (y = 0; y < height; y++) {
		int y0 = (int) ((int64_t) y * im->height / height), y1 = (int) ((int64_t) (y + 1) * im->height / height);
		if (y1 <= y0) y1 = y0 + 1;
		for (x = 0; x < width; x++) {
			int x0 = (int) ((int64_t) x * im->width / width), x1 = (int) ((int64_t) (x + 1) * im->width / width);
			if (x1 <= x0) x1 = x0 + 1;
			for (k = 0; k < c; k++) {
				long sum = 0, count = (long) (x1 - x0) * (y1 - y0);
				int i, j;
				for (j = y0; j < y1; j++)
					for (i = x0; i < x1; i++)
						sum += im->pixels[((size_t) j * im->width + i) * c + k];
				out->pixels[((size_t) y * width + x) * c + k] = (unsigned char) ((sum + count / 2) / count);
			}
		}
	}
	image_take(im, out);
}

/* Clockwise by 90, 180 or 270 degrees. */
static void rotate(Image *im, int degrees)
{
	Image *out;
	int x, y, c, w = im->width, h = im->height;
	if (!has_pixels(im) || (degrees != 90 && degrees != 180 && degrees != 270)) return;
	out = degrees == 180 ? image_new(w, h, im->kind) : image_new(h, w, im->kind);
	if (!out) return;
	c = channels(im);
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			size_t to;
			if (degrees == 90) to = (size_t) x * h + (h - 1 - y);
			else if (degrees == 180) to = (size_t) (h - 1 - y) * w + (w - 1 - x);
			else to = (size_t) (w - 1 - x) * h + y;
			memcpy(out->pixels + to * c, im->pixels + ((size_t) y * w + x) * c, c);
		}
	}
	image_take(im, out);
}

static void grayscale(Image *im)
{
	Image *out;
	size_t i, n;
	if (!has_pixels(im) || im->kind != KIND_COLOR) return;
	n = (size_t) im->width * im->height;
	out = image_new(im->width, im->height, KIND_GRAY);
	if (!out) return;
	for (i = 0; i < n; i++) out->pixels[i] = (unsigned char) lum(im, i);
	image_take(im, out);
}

/* Brightness shifts every value; contrast stretches (positive) or flattens (negative) the values
   around the middle. Both 0 change nothing. */
static void contrast_brightness(Image *im, int contrast, int brightness)
{
	double factor;
	size_t i, n;
	if (!has_pixels(im) || (contrast == 0 && brightness == 0)) return;
	contrast = clamp(contrast, -255, 255);
	factor = (259.0 * (contrast + 255)) / (255.0 * (259 - contrast));
	n = (size_t) im->width * im->height * channels(im);
	for (i = 0; i < n; i++)
		im->pixels[i] = (unsigned char) clamp((int) lround(factor * (im->pixels[i] - 128) + 128 + brightness), 0, 255);
	if (im->kind == KIND_BINARY) im->kind = KIND_GRAY;
}

/* Black where a pixel is darker than (85 + blackness)% of the mean of its neighbourhood. */
static void adaptive_threshold(Image *im, int force, int blackness)
{
	int w = im->width, h = im->height, r, x, y;
	int64_t *integral;
	Image *gray, *out;
	if (!has_pixels(im) || (im->kind == KIND_BINARY && !force)) return;
	blackness = clamp(blackness, 0, 15);
	r = (w < h ? w : h) / 16;
	if (r < 7) r = 7;
	gray = decimate(im, 1);
	out = image_new(w, h, KIND_BINARY);
	integral = calloc((size_t) (w + 1) * (h + 1), sizeof(int64_t));
	if (gray && out && integral) {
		for (y = 0; y < h; y++) {
			int64_t row = 0;
			for (x = 0; x < w; x++) {
				row += gray->pixels[(size_t) y * w + x];
				integral[(size_t) (y + 1) * (w + 1) + x + 1] = integral[(size_t) y * (w + 1) + x + 1] + row;
			}
		}
		for (y = 0; y < h; y++) {
			int y0 = y - r < 0 ? 0 : y - r, y1 = y + r + 1 > h ? h : y + r + 1;
			for (x = 0; x < w; x++) {
				int x0 = x - r < 0 ? 0 : x - r, x1 = x + r + 1 > w ? w : x + r + 1;
				int64_t sum = integral[(size_t) y1 * (w + 1) + x1] - integral[(size_t) y0 * (w + 1) + x1]
						- integral[(size_t) y1 * (w + 1) + x0] + integral[(size_t) y0 * (w + 1) + x0];
				int64_t count = (int64_t) (x1 - x0) * (y1 - y0);
				int v = gray->pixels[(size_t) y * w + x];
				out->pixels[(size_t) y * w + x] = (int64_t) v * count * 100 < sum * (85 + blackness) ? 0 : 255;
			}
		}
		image_take(im, out);
		out = NULL;
	}
	image_free(out);
	image_free(gray);
	free(integral);
}

/* Dark specks (8-connected groups of dark pixels) no wider and no taller than size and of at most
   threshold pixels become white. */
static void remove_noise(Image *im, int size, int threshold)
{
	size_t n, i, top, k;
	unsigned char *seen;
	size_t *stack;
	int c;
	if (!has_pixels(im) || size <= 0) return;
	n = (size_t) im->width * im->height;
	c = channels(im);
	seen = calloc(n, 1);
	stack = malloc(n * sizeof(size_t));
	if (seen && stack) {
		for (i = 0; i < n; i++) {
			int minx, maxx, miny, maxy;
			if (seen[i] || lum(im, i) >= 128) continue;
			seen[i] = 1;
			stack[0] = i;
			top = 1;
			minx = maxx = (int) (i % im->width);
			miny = maxy = (int) (i / im->width);
			/* The stack keeps every pixel of the group: k walks it while it grows. */
			for (k = 0; k < top; k++) {
				int x = (int) (stack[k] % im->width), y = (int) (stack[k] / im->width), dx, dy;
				if (x < minx) minx = x;
				if (x > maxx) maxx = x;
				if (y < miny) miny = y;
				if (y > maxy) maxy = y;
				for (dy = -1; dy <= 1; dy++) {
					for (dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy;
						size_t ni = (size_t) ny * im->width + nx;
						if (nx < 0 || ny < 0 || nx >= im->width || ny >= im->height || seen[ni] || lum(im, ni) >= 128) continue;
						seen[ni] = 1;
						stack[top++] = ni;
					}
				}
			}
			if (maxx - minx + 1 <= size && maxy - miny + 1 <= size && top <= (size_t) threshold)
				for (k = 0; k < top; k++) memset(im->pixels + stack[k] * c, 255, c);
		}
	}
	free(seen);
	free(stack);
}

/* The document: the largest region clearly lighter than its background, its corners the extreme
   points of that region, x,y pairs top-left, top-right, bottom-right, bottom-left. */
static int find_quadrilateral(const Image *im, int corners[8])
{
	int factor, w, h, t, best, found = 0;
	long histogram[256] = { 0 }, bestArea = 0;
	size_t n, i, top, k;
	int *label = NULL;
	size_t *stack = NULL;
	Image *small;
	double total = 0, sumB = 0, weightB = 0, bestVar = -1;
	double light = 0, dark = 0, lightCount = 0, darkCount = 0;

	if (!has_pixels(im)) return 0;
	factor = ((im->width > im->height ? im->width : im->height) + FIND_SIZE - 1) / FIND_SIZE;
	small = decimate(im, factor);
	if (!small) return 0;
	w = small->width;
	h = small->height;
	n = (size_t) w * h;

	/* Otsu's threshold between the document and the background. */
	for (i = 0; i < n; i++) histogram[small->pixels[i]]++;
	for (t = 0; t < 256; t++) total += (double) t * histogram[t];
	best = 0;
	for (t = 0; t < 256; t++) {
		double weightF, between;
		weightB += histogram[t];
		if (weightB == 0) continue;
		weightF = n - weightB;
		if (weightF == 0) break;
		sumB += (double) t * histogram[t];
		between = weightB * weightF * pow(sumB / weightB - (total - sumB) / weightF, 2);
		if (between > bestVar) {
			bestVar = between;
			best = t;
		}
	}
	for (i = 0; i < n; i++) {
		if (small->pixels[i] > best) { light += small->pixels[i]; lightCount++; }
		else { dark += small->pixels[i]; darkCount++; }
	}
	if (lightCount == 0 || darkCount == 0 || light / lightCount - dark / darkCount < FIND_CONTRAST) goto done;

	/* The largest 4-connected light region. */
	label = calloc(n, sizeof(int));
	stack = malloc(n * sizeof(size_t));
	if (!label || !stack) goto done;
	{
		int current = 0, bestLabel = 0;
		for (i = 0; i < n; i++) {
			if (label[i] || small->pixels[i] <= best) continue;
			label[i] = ++current;
			stack[0] = i;
			top = 1;
			for (k = 0; k < top; k++) {
				size_t p = stack[k], q[4];
				int x = (int) (p % w), y = (int) (p / w), m, count = 0;
				if (x > 0) q[count++] = p - 1;
				if (x < w - 1) q[count++] = p + 1;
				if (y > 0) q[count++] = p - w;
				if (y < h - 1) q[count++] = p + w;
				for (m = 0; m < count; m++) {
					if (label[q[m]] || small->pixels[q[m]] <= best) continue;
					label[q[m]] = current;
					stack[top++] = q[m];
				}
			}
			if ((long) top > bestArea) {
				bestArea = top;
				bestLabel = current;
			}
		}
		if (bestArea * 100 < (long) n * FIND_AREA_PERCENT) goto done;
		{
			long minSum = 0, maxSum = 0, minDiff = 0, maxDiff = 0;
			int first = 1, e;
			for (i = 0; i < n; i++) {
				long x = (long) (i % w), y = (long) (i / w);
				if (label[i] != bestLabel) continue;
				if (first || x + y < minSum) { minSum = x + y; corners[0] = x; corners[1] = y; }
				if (first || x - y > maxDiff) { maxDiff = x - y; corners[2] = x; corners[3] = y; }
				if (first || x + y > maxSum) { maxSum = x + y; corners[4] = x; corners[5] = y; }
				if (first || x - y < minDiff) { minDiff = x - y; corners[6] = x; corners[7] = y; }
				first = 0;
			}
			/* Back to the image's pixels, each corner at the middle of its block. */
			for (e = 0; e < 8; e += 2) {
				corners[e] = clamp(corners[e] * factor + factor / 2, 0, im->width - 1);
				corners[e + 1] = clamp(corners[e + 1] * factor + factor / 2, 0, im->height - 1);
			}
			found = 1;
			/* Four distinct corners, each edge at least 4 working pixels long. */
			for (e = 0; e < 4; e++) {
				double dx = corners[2 * e] - corners[(2 * e + 2) % 8], dy = corners[2 * e + 1] - corners[(2 * e + 3) % 8];
				if (sqrt(dx * dx + dy * dy) < 4.0 * factor) found = 0;
			}
		}
	}
done:
	free(label);
	free(stack);
	image_free(small);
	return found;
}

/* The quadrilateral (top-left, top-right, bottom-right, bottom-left) straightened into an upright
   rectangle as wide and as tall as its longer opposite edges. A binary image comes out gray. */
static void crop_to_quadrilateral(Image *im, const int p[8])
{
	double x0 = p[0], y0 = p[1], x1 = p[2], y1 = p[3], x2 = p[4], y2 = p[5], x3 = p[6], y3 = p[7];
	double a, b, cc, d, e, f, g, hh, sx, sy;
	int width, height, x, y, k, c;
	Image *out;

	if (!has_pixels(im)) return;
	width = (int) lround(fmax(hypot(x1 - x0, y1 - y0), hypot(x2 - x3, y2 - y3)));
	height = (int) lround(fmax(hypot(x3 - x0, y3 - y0), hypot(x2 - x1, y2 - y1)));
	if (width < 1) width = 1;
	if (height < 1) height = 1;
	if ((int64_t) width * height > MAX_PIXELS) return;

	/* The projective map of the unit square onto the quadrilateral. */
	sx = x0 - x1 + x2 - x3;
	sy = y0 - y1 + y2 - y3;
	if (sx == 0 && sy == 0) {
		a = x1 - x0; b = x3 - x0; cc = x0;
		d = y1 - y0; e = y3 - y0; f = y0;
		g = hh = 0;
	}
	else {
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double den = dx1 * dy2 - dx2 * dy1;
		if (den == 0) return;
		g = (sx * dy2 - dx2 * sy) / den;
		hh = (dx1 * sy - sx * dy1) / den;
		a = x1 - x0 + g * x1; b = x3 - x0 + hh * x3; cc = x0;
		d = y1 - y0 + g * y1; e = y3 - y0 + hh * y3; f = y0;
	}

	out = image_new(width, height, im->kind == KIND_BINARY ? KIND_GRAY : im->kind);
	if (!out) return;
	c = channels(im);
	for (y = 0; y < height; y++) {
		double v = (y + 0.5) / height;
		for (x = 0; x < width; x++) {
			double u = (x + 0.5) / width, wz = g * u + hh * v + 1;
			double srcX = (a * u + b * v + cc) / wz - 0.5, srcY = (d * u + e * v + f) / wz - 0.5;
			int ix, iy, ix1, iy1;
			double fx, fy;
			srcX = fmin(fmax(srcX, 0), im->width - 1);
			srcY = fmin(fmax(srcY, 0), im->height - 1);
			ix = (int) srcX;
			iy = (int) srcY;
			fx = srcX - ix;
			fy = srcY - iy;
			ix1 = ix + 1 < im->width ? ix + 1 : ix;
			iy1 = iy + 1 < im->height ? iy + 1 : iy;
			for (k = 0; k < c; k++) {
				double top = im->pixels[((size_t) iy * im->width + ix) * c + k] * (1 - fx) + im->pixels[((size_t) iy * im->width + ix1) * c + k] * fx;
				double bottom = im->pixels[((size_t) iy1 * im->width + ix) * c + k] * (1 - fx) + im->pixels[((size_t) iy1 * im->width + ix1) * c + k] * fx;
				out->pixels[((size_t) y * width + x) * c + k] = (unsigned char) lround(top * (1 - fy) + bottom * fy);
			}
		}
	}
	image_take(im, out);
}

/* {left, top, right, bottom} of the pixels that differ from the border's mean by more than
   threshold, grown by padding and kept inside the image. */
static int auto_crop_rect(const Image *im, double threshold, double padding, int rect[4])
{
	int w = im->width, h = im->height, x, y, pad, minx = w, miny = h, maxx = -1, maxy = -1;
	double border = 0;
	long count = 0;
	if (!has_pixels(im)) return 0;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			if (y != 0 && y != h - 1 && x != 0 && x != w - 1) continue;
			border += lum(im, (size_t) y * w + x);
			count++;
		}
	}
	border /= count;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			if (fabs(lum(im, (size_t) y * w + x) - border) <= threshold) continue;
			if (x < minx) minx = x;
			if (x > maxx) maxx = x;
			if (y < miny) miny = y;
			if (y > maxy) maxy = y;
		}
	}
	if (maxx < 0) return 0;
	pad = (int) lround(padding);
	rect[0] = clamp(minx - pad, 0, w);
	rect[1] = clamp(miny - pad, 0, h);
	rect[2] = clamp(maxx + 1 + pad, 0, w);
	rect[3] = clamp(maxy + 1 + pad, 0, h);
	return 1;
}

/* 0 to 100 for one measure kind; -1 for a kind that is not known. */
static int measure(const Image *im, int kind, int found, const int q[8])
{
	if (kind == MEASURE_GLARE) {
		size_t i, n = (size_t) im->width * im->height, blown = 0;
		for (i = 0; i < n; i++)
			if (lum(im, i) >= GLARE_LEVEL) blown++;
		/* Every percent of blown-out pixels costs 5 points. */
		return clamp(100 - (int) lround(500.0 * blown / n), 0, 100);
	}
	if (kind == MEASURE_QUADRILATERAL) return found ? 100 : 0;
	if (kind == MEASURE_PERSPECTIVE) {
		double worst = 0;
		int i;
		if (!found) return 0;
		for (i = 0; i < 4; i++) {
			int prev = (i + 3) % 4, next = (i + 1) % 4;
			double ax = q[2 * prev] - q[2 * i], ay = q[2 * prev + 1] - q[2 * i + 1];
			double bx = q[2 * next] - q[2 * i], by = q[2 * next + 1] - q[2 * i + 1];
			double angle = acos(fmax(-1, fmin(1, (ax * bx + ay * by) / (hypot(ax, ay) * hypot(bx, by))))) * 180 / M_PI;
			worst = fmax(worst, fabs(angle - 90));
		}
		/* 45 degrees away from a right angle scores 0. */
		return clamp(100 - (int) lround(worst * 100 / 45), 0, 100);
	}
	return -1;
}

/* ---------------------------------------------------------------- JNI */

#define RAW(name) Java_emc_captiva_mobile_sdk_RawImage_##name
#define FILEHELPER(name) Java_emc_captiva_mobile_sdk_FileHelper_##name

static Image *image_of(JNIEnv *env, jobject rawImage)
{
	jclass cls = (*env)->GetObjectClass(env, rawImage);
	jfieldID field = (*env)->GetFieldID(env, cls, "_rawImage", "J");
	return (Image *) (intptr_t) (*env)->GetLongField(env, rawImage, field);
}

static jbyteArray java_bytes(JNIEnv *env, unsigned char *data, size_t size)
{
	jbyteArray result = NULL;
	if (data) {
		result = (*env)->NewByteArray(env, (jsize) size);
		if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) data);
		free(data);
	}
	return result;
}

static Image *decode_java(JNIEnv *env, jbyteArray bytes, Image *(*decode)(const unsigned char *, size_t))
{
	Image *im;
	jbyte *data;
	if (!bytes) return NULL;
	data = (*env)->GetByteArrayElements(env, bytes, NULL);
	im = decode((const unsigned char *) data, (size_t) (*env)->GetArrayLength(env, bytes));
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return im;
}

static jintArray java_ints(JNIEnv *env, const int *values, int count)
{
	jintArray result = (*env)->NewIntArray(env, count);
	if (result) (*env)->SetIntArrayRegion(env, result, 0, count, (const jint *) values);
	return result;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	TIFFSetErrorHandler(NULL);
	TIFFSetWarningHandler(NULL);
	return JNI_VERSION_1_6;
}

/* The licence check: this stand-in has no licence server and accepts no key. */
JNIEXPORT jboolean JNICALL RAW(addLicenseKey)(JNIEnv *env, jclass cls, jstring applicationId, jstring license)
{
	(void) env; (void) cls; (void) applicationId; (void) license;
	return JNI_FALSE;
}

JNIEXPORT jlong JNICALL RAW(invokeConstructor)(JNIEnv *env, jclass cls)
{
	(void) env; (void) cls;
	return (jlong) (intptr_t) image_new(0, 0, KIND_NONE);
}

JNIEXPORT jlong JNICALL RAW(invokeCopyConstructor)(JNIEnv *env, jclass cls, jlong source)
{
	Image *src = (Image *) (intptr_t) source, *copy;
	(void) env; (void) cls;
	if (!src) return 0;
	copy = image_new(src->width, src->height, src->kind);
	if (copy && has_pixels(src)) memcpy(copy->pixels, src->pixels, (size_t) src->width * src->height * channels(src));
	return (jlong) (intptr_t) copy;
}

JNIEXPORT void JNICALL RAW(invokeFree)(JNIEnv *env, jobject obj) { image_free(image_of(env, obj)); }

JNIEXPORT void JNICALL RAW(invokeCrop)(JNIEnv *env, jobject obj, jint left, jint top, jint right, jint bottom)
{
	Image *im = image_of(env, obj);
	if (im) crop(im, left, top, right, bottom);
}

JNIEXPORT void JNICALL RAW(invokeGetBitmap)(JNIEnv *env, jobject obj, jobject bitmap)
{
	Image *im = image_of(env, obj);
	jintArray colors;
	jint *argb;
	size_t i, n;
	if (!has_pixels(im)) return;
	n = (size_t) im->width * im->height;
	colors = (*env)->NewIntArray(env, (jsize) n);
	if (!colors) return;
	argb = (*env)->GetIntArrayElements(env, colors, NULL);
	for (i = 0; i < n; i++) {
		const unsigned char *p = im->pixels + i * channels(im);
		int r = p[0], g = im->kind == KIND_COLOR ? p[1] : r, b = im->kind == KIND_COLOR ? p[2] : r;
		argb[i] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
	}
	(*env)->ReleaseIntArrayElements(env, colors, argb, 0);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V"),
			colors, 0, im->width, 0, 0, im->width, im->height);
	(*env)->DeleteLocalRef(env, colors);
}

/* The camera's JPEG as the app receives it: decoded and encoded again, quality 95 at 72 dpi. */
JNIEXPORT jbyteArray JNICALL RAW(toBytes)(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	Image *im = decode_java(env, buffer, decode_jpeg);
	size_t size = 0;
	unsigned char *data;
	(void) cls;
	if (!im) return NULL;
	data = encode_jpeg(im, 95, 72, 72, &size);
	image_free(im);
	return java_bytes(env, data, size);
}

JNIEXPORT void JNICALL RAW(grayscale)(JNIEnv *env, jobject obj) { grayscale(image_of(env, obj)); }

JNIEXPORT void JNICALL RAW(contrastBrightness)(JNIEnv *env, jobject obj, jint contrast, jint brightness)
{
	contrast_brightness(image_of(env, obj), contrast, brightness);
}

JNIEXPORT void JNICALL RAW(removeNoise)(JNIEnv *env, jobject obj, jint size, jint threshold)
{
	remove_noise(image_of(env, obj), size, threshold);
}

JNIEXPORT void JNICALL RAW(adaptiveThreshold)(JNIEnv *env, jobject obj, jboolean force, jint blackness)
{
	adaptive_threshold(image_of(env, obj), force, blackness);
}

JNIEXPORT void JNICALL RAW(rotate)(JNIEnv *env, jobject obj, jint degrees) { rotate(image_of(env, obj), degrees); }

JNIEXPORT void JNICALL RAW(resize)(JNIEnv *env, jobject obj, jint width, jint height) { resize(image_of(env, obj), width, height); }

JNIEXPORT jint JNICALL RAW(getWidth)(JNIEnv *env, jobject obj) { Image *im = image_of(env, obj); return im ? im->width : 0; }

JNIEXPORT jint JNICALL RAW(getHeight)(JNIEnv *env, jobject obj) { Image *im = image_of(env, obj); return im ? im->height : 0; }

JNIEXPORT jboolean JNICALL RAW(isColor)(JNIEnv *env, jobject obj) { Image *im = image_of(env, obj); return im && im->kind == KIND_COLOR; }

JNIEXPORT jboolean JNICALL RAW(isGray)(JNIEnv *env, jobject obj) { Image *im = image_of(env, obj); return im && im->kind == KIND_GRAY; }

JNIEXPORT jboolean JNICALL RAW(isBinary)(JNIEnv *env, jobject obj) { Image *im = image_of(env, obj); return im && im->kind == KIND_BINARY; }

JNIEXPORT jboolean JNICALL RAW(checkProcessingConstraints)(JNIEnv *env, jobject obj)
{
	Image *im = image_of(env, obj);
	return has_pixels(im) && im->width <= MAX_SIDE && im->height <= MAX_SIDE && (int64_t) im->width * im->height <= MAX_PIXELS;
}

JNIEXPORT jintArray JNICALL RAW(findQuadrilateral)(JNIEnv *env, jobject obj)
{
	int corners[8];
	return find_quadrilateral(image_of(env, obj), corners) ? java_ints(env, corners, 8) : NULL;
}

JNIEXPORT void JNICALL RAW(cropToQuadrilateral)(JNIEnv *env, jobject obj, jintArray corners)
{
	jint p[8];
	if (!corners || (*env)->GetArrayLength(env, corners) < 8) return;
	(*env)->GetIntArrayRegion(env, corners, 0, 8, p);
	crop_to_quadrilateral(image_of(env, obj), (const int *) p);
}

JNIEXPORT void JNICALL RAW(perspective)(JNIEnv *env, jobject obj)
{
	Image *im = image_of(env, obj);
	int corners[8];
	if (find_quadrilateral(im, corners)) crop_to_quadrilateral(im, corners);
}

JNIEXPORT jintArray JNICALL RAW(getAutoCropRect)(JNIEnv *env, jobject obj, jdouble threshold, jdouble padding)
{
	int rect[4];
	return auto_crop_rect(image_of(env, obj), threshold, padding, rect) ? java_ints(env, rect, 4) : NULL;
}

JNIEXPORT void JNICALL RAW(autoCrop)(JNIEnv *env, jobject obj, jdouble padding)
{
	Image *im = image_of(env, obj);
	int rect[4];
	if (auto_crop_rect(im, AUTOCROP_THRESHOLD, padding, rect)) crop(im, rect[0], rect[1], rect[2], rect[3]);
}

/* The lowest score of the known measures asked for, 100 when there is none. */
JNIEXPORT jint JNICALL RAW(measureQuality)(JNIEnv *env, jobject obj, jintArray kinds, jintArray values)
{
	Image *im = image_of(env, obj);
	int corners[8], found, result = 100, i, count;
	jint *k;
	(void) values;
	if (!has_pixels(im) || !kinds) return 100;
	found = find_quadrilateral(im, corners);
	count = (*env)->GetArrayLength(env, kinds);
	k = (*env)->GetIntArrayElements(env, kinds, NULL);
	for (i = 0; i < count; i++) {
		int score = measure(im, k[i], found, corners);
		if (score >= 0 && score < result) result = score;
	}
	(*env)->ReleaseIntArrayElements(env, kinds, k, JNI_ABORT);
	return result;
}

/* -1 when every measure reaches its threshold, else the kind of the first that falls short. The
   found document's corners go into outQuad (zeros when there is none). */
JNIEXPORT jint JNICALL RAW(testQuality)(JNIEnv *env, jobject obj, jintArray measures, jintArray thresholds, jintArray outQuad)
{
	Image *im = image_of(env, obj);
	int corners[8] = { 0 }, found, result = -1, i, count;
	jint *m, *t;
	if (!has_pixels(im)) return -1;
	found = find_quadrilateral(im, corners);
	if (!found) memset(corners, 0, sizeof corners);
	if (outQuad && (*env)->GetArrayLength(env, outQuad) >= 8) (*env)->SetIntArrayRegion(env, outQuad, 0, 8, (const jint *) corners);
	if (!measures || !thresholds) return -1;
	count = (*env)->GetArrayLength(env, measures);
	if ((*env)->GetArrayLength(env, thresholds) < count) count = (*env)->GetArrayLength(env, thresholds);
	m = (*env)->GetIntArrayElements(env, measures, NULL);
	t = (*env)->GetIntArrayElements(env, thresholds, NULL);
	for (i = 0; i < count && result == -1; i++) {
		int score = measure(im, m[i], found, corners);
		if (score >= 0 && score < t[i]) result = m[i];
	}
	(*env)->ReleaseIntArrayElements(env, measures, m, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, thresholds, t, JNI_ABORT);
	return result;
}

JNIEXPORT void JNICALL RAW(decimateToGray)(JNIEnv *env, jobject obj, jint factor, jobject out)
{
	Image *im = image_of(env, obj), *target = out ? image_of(env, out) : NULL, *small;
	if (!has_pixels(im) || !target) return;
	small = decimate(im, factor);
	if (small) image_take(target, small);
}

/* 1 - mean absolute difference / 255; 0 when the sizes differ. */
JNIEXPORT jdouble JNICALL RAW(compareTo)(JNIEnv *env, jobject obj, jobject other)
{
	Image *a = image_of(env, obj), *b = other ? image_of(env, other) : NULL;
	size_t i, n;
	double diff = 0;
	if (!has_pixels(a) || !has_pixels(b) || a->width != b->width || a->height != b->height) return 0;
	n = (size_t) a->width * a->height;
	for (i = 0; i < n; i++) diff += abs(lum(a, i) - lum(b, i));
	return 1.0 - diff / n / 255.0;
}

JNIEXPORT jlong JNICALL FILEHELPER(decodeJpg)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	(void) cls;
	return (jlong) (intptr_t) decode_java(env, bytes, decode_jpeg);
}

JNIEXPORT jlong JNICALL FILEHELPER(decodePng)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	(void) cls;
	return (jlong) (intptr_t) decode_java(env, bytes, decode_png);
}

JNIEXPORT jlong JNICALL FILEHELPER(decodeTif)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	(void) cls;
	return (jlong) (intptr_t) decode_java(env, bytes, decode_tiff);
}

JNIEXPORT jbyteArray JNICALL FILEHELPER(encodeJpg)(JNIEnv *env, jclass cls, jobject src, jint quality, jint xDpi, jint yDpi)
{
	size_t size = 0;
	unsigned char *data = encode_jpeg(image_of(env, src), quality, xDpi, yDpi, &size);
	return java_bytes(env, data, size);
}

/* getEncodedBytes passes the DPI as the last two arguments. */
JNIEXPORT jbyteArray JNICALL FILEHELPER(encodePng)(JNIEnv *env, jclass cls, jobject src, jint xDpi, jint yDpi)
{
	size_t size = 0;
	unsigned char *data = encode_png(image_of(env, src), xDpi, yDpi, &size);
	return java_bytes(env, data, size);
}

/* getEncodedBytes passes its JPG quality as the compression; TIFF is always CCITT group 4. */
JNIEXPORT jbyteArray JNICALL FILEHELPER(encodeTif)(JNIEnv *env, jclass cls, jobject src, jint compression, jint xDpi, jint yDpi)
{
	size_t size = 0;
	unsigned char *data = encode_tiff(image_of(env, src), xDpi, yDpi, &size);
	(void) compression;
	return java_bytes(env, data, size);
}
