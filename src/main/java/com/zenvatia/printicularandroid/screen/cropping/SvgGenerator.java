/*
 * Builds SVG markup that reproduces an on-screen crop by reading an Android image Matrix and
 * writing its six affine entries as an SVG matrix() transform on an image element.
 * generateSvgForImage wraps one such image in an svg whose viewBox comes from a ViewBox.
 * addImageToTemplateCoverSvg moves the image into the page's first image region and draws the
 * page's template image over it. Both methods log the finished markup and return it as a String,
 * and nothing is kept between calls.
 */
package com.zenvatia.printicularandroid.screen.cropping;

import android.graphics.Matrix;

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage;

import timber.log.Timber;

/**
 * Generates SVG for cropping.
 */
public final class SvgGenerator {
    /**
     * Generates SVG for an image.
     *
     * @param imageWidth  Image width.
     * @param imageHeight Image height.
     * @param imageMatrix Image matrix.
     * @param viewBox     {@link ViewBox}
     * @return SVG string.
     */
    public String generateSvgForImage(ViewBox viewBox, Matrix imageMatrix, int imageWidth, int imageHeight) {
        // Matrix.MSCALE_X == 0
        // Matrix.MSKEW_X == 1
        // Matrix.MTRANS_X == 2
        // Matrix.MSKEW_Y == 3
        // Matrix.MSCALE_Y == 4
        // Matrix.MTRANS_Y == 5
        float f[] = new float[9];
        // getValues fills the array row by row, so indices 0 to 5 hold the two affine rows and 6
        // to 8 hold the perspective row, which the SVG never uses.
        imageMatrix.getValues(f);

        // SVG matrix(a, b, c, d, e, f) lists the affine matrix column by column, while Android
        // stores it row by row, hence the reordering; scale 2 with translation (10, 20) gives
        // values {2, 0, 10, 0, 2, 20} and writes matrix(2.0, 0.0, 0.0, 2.0, 10.0, 20.0).
        String svgString =
                "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" " + "viewBox=\"" + viewBox.getMinX() + " " + viewBox.getMinY() + " " + viewBox.getWidth() + " " + viewBox.getHeight() + "\">\r\n" +
                        "<g>\r\n" +
                        "<image xlink:href=\"hello2.jpg\" x=\"0\" y=\"0\" width=\"" + imageWidth + "\" height=\"" +
                        imageHeight + "\" transform=\"matrix(" +
                        f[Matrix.MSCALE_X] + ", " +  // x scale
                        f[Matrix.MSKEW_Y] + ", " + // y skew
                        f[Matrix.MSKEW_X] + ", " + // x skew
                        f[Matrix.MSCALE_Y] + ", " +  // y scale
                        f[Matrix.MTRANS_X] + ", " +  // x transform
                        f[Matrix.MTRANS_Y] +   // y transform
                        ")\"/>\r\n" +
                        "</g>\r\n" +
                        "</svg>";
        Timber.i("CropSVG: \n" + svgString);
        return svgString;
    }

    /**
     * The parts are joined in the order svg and g openers, cropped image, template image, so the
     * template is painted over the photo because SVG draws later elements on top.
     */
    public String addImageToTemplateCoverSvg(ProductTemplatePage page, Matrix matrix, double imageWidth, double imageHeight, double imageScaleX, double imageScaleY) {

        // Only the first region is used, so a page with no regions makes get(0) throw.
        ProductTemplateImageRegion imageRegion = page.getProductTemplateImageRegions().get(0);

        String cropTemplateSvg = generateTemplateSvg(imageRegion, matrix, imageWidth, imageHeight, imageScaleX, imageScaleY);

        String setupSvg;
        String preTemplateSvg;
        String postTemplateSvg;

        // The page size serves both as the viewBox and as the template image's size, so the
        // template covers the whole canvas.
        String templateWidth = String.valueOf(page.getWidth());
        String templateHeight = String.valueOf(page.getHeight());
        String imageUrl = String.valueOf(page.getProductTemplateTemplates().getUrl());
        setupSvg =
                "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" +
                        "width=\"100%\"\n" +
                        "height=\"100%\"\n" +
                        "viewBox=\"0 0 " + templateWidth + " " + templateHeight + "\">\n" +
                        "<g>";
        // preserveAspectRatio none stretches the template to the page size, and pointer-events
        // none lets touches pass through it; this string also closes the g and svg elements opened
        // in setupSvg.
        preTemplateSvg =
                "<image\n" +
                        "x=\"0\"\n" +
                        "y=\"0\"\n" +
                        "width=\"" + templateWidth + "\"\n" +
                        "height=\"" + templateHeight + "\"\n" +
                        "xlink:href=\"" + imageUrl + "\"\n" +
                        "preserveAspectRatio=\"none\"\n" +
                        "style=\"pointer-events: none;\"\n" +
                        "></image>\n" +
                        "</g>\n" +
                        "</svg>";

        postTemplateSvg = preTemplateSvg;

        String svgString = setupSvg + cropTemplateSvg + postTemplateSvg;

        Timber.i("TemplateSVG: \n" + svgString);
        return svgString;
    }

    /**
     * Uses the same column-order mapping as generateSvgForImage, but the scale and skew entries
     * are multiplied by the ratios and the translation is also shifted by the image region's
     * origin.
     */
    private String generateTemplateSvg(ProductTemplateImageRegion imageRegion, Matrix imageMatrix, double imageWidth, double imageHeight, double xRatio, double yRatio) {
        // Matrix.MSCALE_X == 0
        // Matrix.MSKEW_X == 1
        // Matrix.MTRANS_X == 2
        // Matrix.MSKEW_Y == 3
        // Matrix.MSCALE_Y == 4
        // Matrix.MTRANS_Y == 5
        float f[] = new float[9];
        imageMatrix.getValues(f);

        // With scale x 1.5, translation x 40, xRatio 2 and region x 100, the output is a = 3.0 and
        // e = 40 * 2 + 100 = 180.0; width and height are doubles and print as values like 1200.0.
        return "<image xlink:href=\"hello2.jpg\" x=\"0\" y=\"0\" width=\"" + imageWidth + "\" height=\"" +
                imageHeight + "\" transform=\"matrix(" +
                f[Matrix.MSCALE_X] * xRatio + ", " +  // x scale
                f[Matrix.MSKEW_Y] * yRatio + ", " + // y skew
                f[Matrix.MSKEW_X] * xRatio + ", " + // x skew
                f[Matrix.MSCALE_Y] * yRatio + ", " +  // y scale
                (f[Matrix.MTRANS_X] * xRatio + imageRegion.getX()) + ", " +  // x transform
                (f[Matrix.MTRANS_Y] * yRatio + imageRegion.getY()) +   // y transform
                ")\"/>\r\n";
    }

    /**
     * Holds the four integers written into the viewBox attribute in the order minX, minY, width,
     * height; the no-argument constructor leaves all of them at 0.
     */
    public static class ViewBox{
        private int minX;
        private int minY;
        private int width;
        private int height;

        public ViewBox() {
        }

        public ViewBox(int minX, int minY, int width, int height) {
            this.minX = minX;
            this.minY = minY;
            this.width = width;
            this.height = height;
        }

        int getMinX() {
            return minX;
        }

        public void setMinX(int minX) {
            this.minX = minX;
        }

        int getMinY() {
            return minY;
        }

        public void setMinY(int minY) {
            this.minY = minY;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
