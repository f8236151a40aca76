/*
 * Keeps a JSON snapshot of a terminal's open cart on disk so that it can be read back later, and
 * deletes it on request. salvar copies the cart's client ids, seller and items into the
 * RecuperacaoPdv and ItemRecuperacao records and writes them through a ".tmp" sibling that is then
 * moved over the target. carregar reads that file back into the same records. excluir removes both
 * the file and any leftover temporary file. paraTerminalAtual derives the file location from the
 * configured database name, the machine number and the install folder.
 */
package pdv.recuperacao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;
import core.model.AppContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class PdvRecuperacaoService {

    /**
     * Save time is stored as text in day/month/year order with a 24-hour clock, and is never
     * parsed back here.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final Path arquivo;
    private final ObjectMapper mapper;

    public PdvRecuperacaoService(Path arquivo) {
        this.arquivo = arquivo;
        // Unknown JSON properties are ignored, so a file that holds extra fields still loads.
        this.mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * With install folder "pdv", database "base 1" and machine 2, the file is
     * C:\pdv\recuperacao-pdv\base_1-terminal-2.json, because the space is replaced by an
     * underscore.
     */
    public static PdvRecuperacaoService paraTerminalAtual() {
        String banco = nomeSeguro(ArquivoConfiguracao.getDataBase());
        String terminal = String.valueOf(ArquivoConfiguracao.getMaquina());
        Path pasta = Path.of("C:\\", nomeSeguro(AppContext.localInstalacao), "recuperacao-pdv");
        return new PdvRecuperacaoService(pasta.resolve(banco + "-terminal-" + terminal + ".json"));
    }

    public void salvar(Carrinho carrinho) throws IOException {
        // An empty cart writes nothing and leaves any earlier file in place; otherwise the cart
        // must have a client and a seller, whose getters are called directly.
        if (carrinho == null || carrinho.getListProd().isEmpty()) {
            return;
        }
        List<ItemRecuperacao> itens = new ArrayList<>();
        for (ListProd produto : carrinho.getListProd()) {
            itens.add(ItemRecuperacao.de(produto));
        }
        RecuperacaoPdv recuperacao = new RecuperacaoPdv(
                LocalDateTime.now().format(DATA_HORA),
                carrinho.getCliente().getIdClientePF(),
                carrinho.getCliente().getIdClientePJ(),
                carrinho.getVendedor().getIdVendedor(),
                carrinho.getVendedor().getNomeVendedor(),
                itens);

        // Creates the folder on first save; the parent is null only for a bare file name.
        Path pasta = arquivo.getParent();
        if (pasta != null) {
            Files.createDirectories(pasta);
        }
        // Writing to a temporary file and then moving it means an interrupted write leaves the
        // previous snapshot intact; the move is atomic where the file system supports it, and is
        // otherwise a plain replace.
        Path temporario = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        mapper.writerWithDefaultPrettyPrinter().writeValue(temporario.toFile(), recuperacao);
        try {
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing file gives an empty Optional, while unreadable or malformed JSON surfaces as an
     * IOException from Jackson.
     */
    public Optional<RecuperacaoPdv> carregar() throws IOException {
        if (!Files.isRegularFile(arquivo)) {
            return Optional.empty();
        }
        return Optional.of(mapper.readValue(arquivo.toFile(), RecuperacaoPdv.class));
    }

    public boolean existe() {
        return Files.isRegularFile(arquivo);
    }

    public void excluir() throws IOException {
        Files.deleteIfExists(arquivo);
        // Also removes a temporary file left behind by a save that stopped before its move.
        Files.deleteIfExists(arquivo.resolveSibling(arquivo.getFileName() + ".tmp"));
    }

    Path arquivo() {
        return arquivo;
    }

    /**
     * Trims the text and replaces every character outside letters, digits, dot, underscore and
     * hyphen, so " a b/c" becomes "a_b_c"; null or blank input falls back to "padrao".
     */
    private static String nomeSeguro(String valor) {
        String seguro = valor == null ? "padrao" : valor.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        return seguro.isBlank() ? "padrao" : seguro;
    }

    public record RecuperacaoPdv(
        String salvaEm,
        Integer idClientePf,
        Integer idClientePj,
        Integer idVendedor,
        String nomeVendedor,
        List<ItemRecuperacao> itens
    ) {

        public RecuperacaoPdv {
            // A null item list becomes an empty list, and any other list is stored as an
            // unmodifiable copy.
            itens = itens == null ? List.of() : List.copyOf(itens);
        }
    }

    public record ItemRecuperacao(
        int idProduto,
        String codBarras,
        String nomeProduto,
        BigDecimal quantidade,
        BigDecimal precoUnitario,
        BigDecimal ajuste,
        String idLorlanex,
        String idAtendente,
        String observacao
    ) {

        /**
         * Copies one cart line field by field; the adjustment comes from getDescAcrescReal.
         */
        static ItemRecuperacao de(ListProd produto) {
            return new ItemRecuperacao(
                    produto.getIdProduto(),
                    produto.getCodBarras(),
                    produto.getProduto(),
                    produto.getQuantidade(),
                    produto.getPrecoUni(),
                    produto.getDescAcrescReal(),
                    produto.getIdLORLANEX(),
                    produto.getIdAtendente(),
                    produto.getObservacao());
        }
    }

}
