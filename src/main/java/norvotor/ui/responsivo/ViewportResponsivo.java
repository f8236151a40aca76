/*
 * Immutable width and height pair, validated on construction, that places a viewport into width
 * and height bands and checks a minimum operating size. The narrow and low bands include their
 * upper constants, while each later band starts at its own constant.
 */
package norvotor.ui.responsivo;

/**
 * Snapshot do viewport usado para decidir como apresentar o conteúdo.
 */
public record ViewportResponsivo(double largura, double altura) {
    /**
     * Used only by atendePisoOperacional and independent of the bands. For example, width 1100
     * falls in ESTREITA yet still meets the floor width.
     */
    public static final double LARGURA_MINIMA_OPERACIONAL = 1024;
    public static final double ALTURA_MINIMA_OPERACIONAL = 720;
    public static final double LARGURA_MAXIMA_ESTREITA = 1152;
    public static final double LARGURA_INICIAL_LARGA = 1440;
    public static final double LARGURA_INICIAL_EXTRA_LARGA = 1680;
    public static final double ALTURA_MAXIMA_BAIXA = 800;
    public static final double ALTURA_INICIAL_ALTA = 900;

    /**
     * Rejects NaN, infinities, zero and negatives before the fields are assigned, so instances
     * created through de are checked too.
     */
    public ViewportResponsivo {
        validarDimensao(largura, "largura");
        validarDimensao(altura, "altura");
    }

    public static ViewportResponsivo de(double largura, double altura) {
        return new ViewportResponsivo(largura, altura);
    }

    /**
     * For example, 1152 gives ESTREITA because the bound is inclusive, 1153 gives PADRAO, 1440
     * gives LARGA and 1680 gives EXTRA_LARGA.
     */
    public FaixaLargura faixaLargura() {
        if (largura <= LARGURA_MAXIMA_ESTREITA) {
            return FaixaLargura.ESTREITA;
        }
        if (largura < LARGURA_INICIAL_LARGA) {
            return FaixaLargura.PADRAO;
        }
        if (largura < LARGURA_INICIAL_EXTRA_LARGA) {
            return FaixaLargura.LARGA;
        }
        return FaixaLargura.EXTRA_LARGA;
    }

    /**
     * For example, 800 gives BAIXA, 850 gives NORMAL and 900 gives ALTA.
     */
    public FaixaAltura faixaAltura() {
        if (altura <= ALTURA_MAXIMA_BAIXA) {
            return FaixaAltura.BAIXA;
        }
        if (altura < ALTURA_INICIAL_ALTA) {
            return FaixaAltura.NORMAL;
        }
        return FaixaAltura.ALTA;
    }

    /**
     * Both dimensions must pass, so a 1024 by 719 viewport fails.
     */
    public boolean atendePisoOperacional() {
        return largura >= LARGURA_MINIMA_OPERACIONAL && altura >= ALTURA_MINIMA_OPERACIONAL;
    }

    private static void validarDimensao(double dimensao, String nome) {
        if (!Double.isFinite(dimensao) || dimensao <= 0) {
            throw new IllegalArgumentException(nome + " deve ser finita e maior que zero");
        }
    }

    public enum FaixaLargura {
        ESTREITA,
        PADRAO,
        LARGA,
        EXTRA_LARGA
    }

    public enum FaixaAltura {
        BAIXA,
        NORMAL,
        ALTA
    }
}
