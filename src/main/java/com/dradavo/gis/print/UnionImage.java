/*
 * Composites a list of AWT images onto an opaque white background sized from the first image, and
 * writes the result as a JPEG file. unionImage drives the steps: handlepixels grabs the first
 * image's pixels, creatPixels overwrites them with white, and createImage turns that array into an
 * Image. The background and then each list image are drawn at the origin onto a BufferedImage, so
 * larger images are clipped and smaller ones leave white showing.
 */
package com.dradavo.gis.print;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

@Deprecated
public class UnionImage {
    /* 将图片按顺序叠加到白色底图上，并输出为JPEG文件 */
    public void unionImage(List<Image> imageList, String outputimage) {
        Image imagebottom = null;
        int Wmax = 0;
        int Hmax = 0;
        for (int i = 0; i < imageList.size(); i++) {
            Image img = imageList.get(i);
            ImageIcon imgIcon = new ImageIcon(img);
            // handlepixels never returns null, so the loop always stops after the first image.
            if (imagebottom == null) {// 按第一张图片的尺寸生成底图
                int[] arrayImg = null;
                int[] imagebottomPixels = null;
                arrayImg = handlepixels(imgIcon.getImage(), 0, 0, imgIcon.getIconWidth(), imgIcon.getIconHeight());
                if (arrayImg != null) {
                    Wmax = imgIcon.getIconWidth();
                    Hmax = imgIcon.getIconHeight();
                    imagebottomPixels = creatPixels(arrayImg, Wmax, Hmax);
                    imagebottom = createImage(imagebottomPixels, Wmax, Hmax);
                    break;
                }
            }
        }

        // An empty list leaves both sizes at 0, which BufferedImage rejects with
        // IllegalArgumentException. TYPE_INT_BGR has no alpha channel, so transparent areas of the
        // overlays show the white background.
        BufferedImage bi = new BufferedImage(Wmax, Hmax, BufferedImage.TYPE_INT_BGR);
        Graphics2D g2 = (Graphics2D) bi.getGraphics();
        ImageIcon bottomIcon = new ImageIcon(imagebottom);
        g2.drawImage(bottomIcon.getImage(), 0, 0, null);

        // Images are drawn in list order, so later ones cover earlier ones.
        for (int j = 0; j < imageList.size(); j++) {
            g2.drawImage(imageList.get(j), 0, 0, null);
        }

        try {
            ImageIO.write(bi, "JPEG", new File(outputimage));
        } catch (Exception e) {
            // Any write failure is rethrown together with the output path.
            throw new IllegalStateException("写入图片失败: " + outputimage, e);
        }

    }

    /**
     * Overwrites the given array in place with 0xFFFFFFFF and returns that same array. Indexing is
     * row-major: with Wmax 4, pixel i=1, j=2 is index 9.
     */
    public int[] creatPixels(int[] imagePixels, int Wmax, int Hmax) {
        int[] pixels = imagePixels;
        int alpha = 255;
        int red = 255;
        int green = 255;
        int blue = 255;
        for (int i = 0; i < Wmax; i++) {
            for (int j = 0; j < Hmax; j++) {
                // fill every pixel with opaque white
                pixels[j * Wmax + i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }
        return pixels;

    }

    // Create an image from the given RGB pixel array
    public Image createImage(int[] colors, int Wmax, int Hmax) {
        JFrame jf = new JFrame();
        // 在被绘图的屏幕上创建一个不被管理图像的对象
        Image modImg = jf.createImage(new MemoryImageSource(Wmax, Hmax, colors, 0, Wmax));
        return modImg;
    }

    // Get the pixel values from image passed
    // This method is used to save the pixels into the
    // element array according to the height and
    // width of image
    public int[] handlepixels(Image img, int x, int y, int w, int h) {
        int[] pixel = new int[w * h];
        PixelGrabber pg = new PixelGrabber(img, x, y, w, h, pixel, 0, w);
        // grabPixels throws
        // InterruptedException which needs to be handled
        try {
            // On interrupt or abort only a message is printed, and the array is still returned.
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
        }

        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
        }

        return pixel;
    }
}
