/*
 * Two independent helpers built on javax.imageio. The first decodes stored bytes into a
 * BufferedImage. The second reads a file, shrinks it to fit a box and re-encodes it as PNG bytes
 * ready to be stored. Both turn the null that ImageIO.read returns for an unrecognised format into
 * an IOException, and the first wraps it in UncheckedIOException.
 */
package norvotor.ui.metodos;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * Conversões de imagens guardadas no banco (coluna imagembyte).
 */
public class ManuseioArquivo {

    /**
     * Bytes de uma imagem (PNG, JPEG...) para BufferedImage.
     */
    public BufferedImage converasaoBufferedImagem(byte[] imagem) {
        try {
            // A null imagem makes the ByteArrayInputStream constructor throw NullPointerException
            // before any reading starts.
            BufferedImage lida = ImageIO.read(new ByteArrayInputStream(imagem));
            if (lida == null) {
                throw new IOException("Formato de imagem não reconhecido.");
            }
            return lida;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lê a imagem do arquivo e a reduz, mantendo a proporção, para caber em largura x altura
     * (imagens menores ficam no tamanho original). Devolve os bytes em PNG.
     */
    public byte[] redimensionaImgAltaQualidade(File arquivo, int largura, int altura) throws IOException {
        BufferedImage original = ImageIO.read(arquivo);
        if (original == null) {
            throw new IOException("Formato de imagem não reconhecido: " + arquivo.getName());
        }
        // The smaller of the two ratios is used so that both sides fit, and the 1.0 cap stops
        // small images from being enlarged. Example: 1000x500 into 200x200 gives min(0.2, 0.4) =
        // 0.2, so the result is 200x100.
        double escala = Math.min(1.0, Math.min((double) largura / original.getWidth(),
                (double) altura / original.getHeight()));
        // The Math.max floor keeps a thin image from rounding to a zero side, which BufferedImage
        // refuses. Example: 1000x2 into 100x100 scales by 0.1, and the height of 0.2 would round
        // to 0, so it becomes 1.
        int novaLargura = Math.max(1, (int) Math.round(original.getWidth() * escala));
        int novaAltura = Math.max(1, (int) Math.round(original.getHeight() * escala));

        // ARGB keeps any transparency of the source image, and PNG can store it.
        BufferedImage redimensionada = new BufferedImage(novaLargura, novaAltura, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = redimensionada.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(original, 0, 0, novaLargura, novaAltura, null);
        } finally {
            // dispose in finally frees the graphics context even if drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(redimensionada, "png", saida);
        return saida.toByteArray();
    }
}
