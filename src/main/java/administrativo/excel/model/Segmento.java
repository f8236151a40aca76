/*
 * An immutable id-and-name pair: both fields are final and set only in the constructor.
 */
package administrativo.excel.model;

import java.math.BigDecimal;

/**
 * Segmento (linha de tbl_categoria) usado para ligar o produto importado à sua categoria.
 */
public class Segmento {
    private final BigDecimal idSegmento;
    private final String segmento;

    public Segmento(BigDecimal idSegmento, String segmento) {
        this.idSegmento = idSegmento;
        this.segmento = segmento;
    }

    public BigDecimal getIdSegmento() {
        return idSegmento;
    }

    public String getSegmento() {
        return segmento;
    }
}
