/*
 * Converts printer settings between typed values and the fixed-width digit strings they are stored
 * as, and writes those strings to a text file. Reading goes through lerConfigMatricial, which
 * picks characters out with charEm and slice and falls back to defaults through inteiroSeguro.
 * Writing goes through the montar methods, which turn booleans into '1' or '0' with bit and ints
 * into single digits with digito. salvarParametrosMatriciais merges three values into the first
 * three lines of a file and hands the result to salvarArquivoCompleto, which creates missing
 * parent directories first; the class keeps no mutable state.
 */
package ajuste.impressora.service;

import ajuste.impressora.model.ImpressoraMatricialConfig;
import ajuste.impressora.model.ImpressoraParametrosConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ImpressoraConfiguracaoService {

    /**
     * One digit per field of ImpressoraParametrosConfig, 17 in all.
     */
    private static final int TAMANHO_PARAMETRO_IMPRESSAO = 17;
    private static final int TAMANHO_MAXIMO_OBSERVACAO_CARNE = 160;

    /**
     * Any parse failure, null included because parseInt throws NumberFormatException, and any
     * value outside min..max gives padrao; for example "120" with 10..99 gives 40, and " 5" fails
     * because parseInt does not trim.
     */
    public int inteiroSeguro(String valor, int min, int max, int padrao) {
        try {
            int numero = Integer.parseInt(valor);
            if (numero < min || numero > max) {
                return padrao;
            }
            return numero;
        } catch (Exception e) {
            return padrao;
        }
    }

    /**
     * Null gives 17 zeros, longer input is cut to its first 17 characters, and shorter input is
     * padded on the right with '0', so "123" becomes "123" followed by 14 zeros.
     */
    public String normalizarParametros(String parametros) {
        if (parametros == null) {
            return "0".repeat(TAMANHO_PARAMETRO_IMPRESSAO);
        }
        if (parametros.length() > TAMANHO_PARAMETRO_IMPRESSAO) {
            return parametros.substring(0, TAMANHO_PARAMETRO_IMPRESSAO);
        }
        if (parametros.length() < TAMANHO_PARAMETRO_IMPRESSAO) {
            StringBuilder sb = new StringBuilder(parametros);
            while (sb.length() < TAMANHO_PARAMETRO_IMPRESSAO) {
                sb.append("0");
            }
            return sb.toString();
        }
        return parametros;
    }

    public String montarParametroMatricial(boolean habilitada, String margemEsquerda,
            String margemInferior, String colunas) {
        // The flag is written twice to fill positions 0 and 1, and lerConfigMatricial treats the
        // printer as enabled only when both are '1'.
        int ativo = habilitada ? 1 : 0;
        int margemEsq = inteiroSeguro(margemEsquerda, 0, 9, 0);
        int margemInf = inteiroSeguro(margemInferior, 0, 9, 0);
        // Columns take two digits, so the range 10..99 keeps the width fixed; true, "3", "2", "80"
        // gives "113280", and "abc" for colunas gives 40.
        int coluna = inteiroSeguro(colunas, 10, 99, 40);
        return "" + ativo + ativo + margemEsq + margemInf + coluna;
    }

    public ImpressoraMatricialConfig lerConfigMatricial(String parametro1, String impressoraSalva,
            List<String> impressorasDisponiveis) {
        // Formato: [0-1] habilitada, [2] margem esquerda, [3] margem inferior, [4-5] colunas
        String versao = parametro1 == null ? "" : parametro1;
        // Missing characters default to '0', so a short or empty string reads as disabled.
        boolean habilitada = charEm(versao, 0, '0') == '1' && charEm(versao, 1, '0') == '1';
        // Character.digit gives -1 for a non-digit character, and that value is passed on
        // unchanged.
        int margemEsq = Character.digit(charEm(versao, 2, '0'), 10);
        int margemInf = Character.digit(charEm(versao, 3, '0'), 10);
        // slice returns an empty string when the value has fewer than six characters, so a value
        // like "1132" gets the default of 40 columns.
        int colunas = inteiroSeguro(slice(versao, 4, 6), 10, 99, 40);
        String impressoraSelecionada = selecionarImpressora(impressoraSalva, impressorasDisponiveis);
        return new ImpressoraMatricialConfig(habilitada, margemEsq, margemInf, colunas, impressoraSelecionada);
    }

    public String selecionarImpressora(String impressoraSalva, List<String> impressorasDisponiveis) {
        // A non-blank saved name wins; otherwise the first available printer is used, and
        // otherwise the result is empty.
        if (impressoraSalva != null && !impressoraSalva.isBlank()) {
            return impressoraSalva;
        }
        if (impressorasDisponiveis != null && !impressorasDisponiveis.isEmpty()) {
            return impressorasDisponiveis.get(0);
        }
        return "";
    }

    public String sanitizarMensagem(String mensagem) {
        if (mensagem == null) {
            return "";
        }
        // Trimming happens before the replacement, so leading or trailing newlines disappear
        // instead of becoming " - "; a newline between a and b gives "a - b".
        return mensagem.trim().replace("\n", " - ");
    }

    public String normalizarObservacaoCarnePromissoria(String observacao) {
        if (observacao == null) {
            return "";
        }
        // Line breaks become spaces and every run of whitespace collapses to a single space, so
        // the text fits on one line.
        String normalizada = observacao.replace('\r', ' ').replace('\n', ' ').trim().replaceAll("\\s+", " ");
        if (normalizada.length() > TAMANHO_MAXIMO_OBSERVACAO_CARNE) {
            // The cut can end on a space, hence the second trim, so the result may be shorter than
            // 160 characters.
            return normalizada.substring(0, TAMANHO_MAXIMO_OBSERVACAO_CARNE).trim();
        }
        return normalizada;
    }

    public String montarFlagsBanco(boolean logo, boolean vendedor, boolean endereco, boolean operadorCaixa,
            boolean codBarras, boolean notaPromissoria, boolean carne, boolean resumoPedidosFaturados,
            boolean exibirDesconto, boolean dav, boolean faturadosCancelados, boolean produtosCancelados,
            boolean imprimirAoFinalizar, boolean imprimirDiretoOrcamento, boolean imprimirViaClienteTef,
            boolean imprimirViaEstabelecimentoTef) {
        // Sixteen characters, one for each argument in parameter order, so reordering the
        // arguments moves the stored flags.
        return bit(logo)
                + bit(vendedor)
                + bit(endereco)
                + bit(operadorCaixa)
                + bit(codBarras)
                + bit(notaPromissoria)
                + bit(carne)
                + bit(resumoPedidosFaturados)
                + bit(exibirDesconto)
                + bit(dav)
                + bit(faturadosCancelados)
                + bit(produtosCancelados)
                + bit(imprimirAoFinalizar)
                + bit(imprimirDiretoOrcamento)
                + bit(imprimirViaClienteTef)
                + bit(imprimirViaEstabelecimentoTef);
    }

    public String montarFlagsArquivo(boolean imprimirDireto, boolean imprimirDiretoCozinha,
            boolean confirmacaoNovos) {
        return bit(imprimirDireto) + bit(imprimirDiretoCozinha) + bit(confirmacaoNovos);
    }

    public void salvarArquivoCompleto(Path arquivo, List<String> linhas) throws IOException {
        criarDiretorioPai(arquivo);
        // Files.write with no options creates or truncates the file, so it ends up holding exactly
        // these lines.
        Files.write(arquivo, linhas, StandardCharsets.UTF_8);
    }

    public void salvarParametrosMatriciais(Path arquivo, String parametro1, String impressora,
            String parametro2) throws IOException {
        // The lines are read into a mutable copy so the first three can be replaced while any
        // later lines are kept.
        List<String> linhas = Files.exists(arquivo)
                ? new ArrayList<>(Files.readAllLines(arquivo, StandardCharsets.UTF_8))
                : new ArrayList<>();

        // Padding makes indexes 0 to 2 exist, because set throws on a new or short file.
        while (linhas.size() < 3) {
            linhas.add("");
        }

        linhas.set(0, valorOuVazio(parametro1));
        linhas.set(1, valorOuVazio(impressora));
        linhas.set(2, valorOuVazio(parametro2));

        salvarArquivoCompleto(arquivo, linhas);
    }

    public String montarParametros(ImpressoraParametrosConfig config) {
        // Each digito call yields exactly one character, so the joined string is already 17
        // characters long and normalizarParametros returns it unchanged.
        return normalizarParametros(
                digito(config.getCupomNaoFiscalOpcao())
                        + digito(config.getCupomNaoFiscalLayout())
                        + digito(config.getNfceOpcao())
                        + digito(config.getNfceLayout())
                        + digito(config.getOsOpcao())
                        + digito(config.getOsLayout())
                        + digito(config.getDanfeOpcao())
                        + digito(config.getDanfeLayout())
                        + digito(config.getEtiquetaOpcao())
                        + digito(config.getCarneOpcao())
                        + digito(config.getCarneLayout())
                        + digito(config.getCozinhaOpcao())
                        + digito(config.getCozinhaLayout())
                        + digito(config.getOrcamentoOpcao())
                        + digito(config.getOrcamentoLayout())
                        + digito(config.getTefLayout())
                        + digito(config.getTefOpcao())
        );
    }

    private String bit(boolean valor) {
        return valor ? "1" : "0";
    }

    private void criarDiretorioPai(Path arquivo) throws IOException {
        // Resolving to an absolute path first gives a bare file name a parent, the working
        // directory; getParent is null only for a root.
        Path diretorio = arquivo.toAbsolutePath().normalize().getParent();
        if (diretorio != null) {
            Files.createDirectories(diretorio);
        }
    }

    private String valorOuVazio(String valor) {
        return valor == null ? "" : valor;
    }

    private String digito(int valor) {
        // Out-of-range values such as 10 or -1 become "0", so each field stays one character wide.
        if (valor < 0 || valor > 9) {
            return "0";
        }
        return String.valueOf(valor);
    }

    private char charEm(String texto, int index, char padrao) {
        // The check uses <= because an index equal to the length is already past the end.
        if (texto == null || texto.length() <= index) {
            return padrao;
        }
        return texto.charAt(index);
    }

    private String slice(String texto, int inicio, int fim) {
        // The whole range must be present; a shorter string gives "" instead of a partial slice.
        if (texto == null || texto.length() < fim) {
            return "";
        }
        return texto.substring(inicio, fim);
    }
}
