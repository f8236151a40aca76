/*
 * Storage contract for manifest rows and the last-NSU marker. Among the listing methods only
 * carregar is abstract: the default carregarPagina(limite, offset) ignores offset and returns
 * carregar(limite). The three-argument default then filters that list in memory with
 * ManifestoNota.contem, so only the rows already loaded are searched. ManifestoDAO overrides both
 * defaults with SQL paging and filtering.
 */
package obdevia.manifesto.dao;

import obdevia.manifesto.model.ManifestoNota;
import obdevia.manifesto.model.ManifestoRegistro;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public interface ManifestoRepository {
    List<ManifestoNota> carregar(int limite) throws Exception;

    default List<ManifestoNota> carregarPagina(int limite, int offset) throws Exception {
        return carregar(limite);
    }

    default List<ManifestoNota> carregarPagina(int limite, int offset, String filtro) throws Exception {
        return carregarPagina(limite, offset).stream()
                .filter(nota -> nota.contem(filtro))
                .toList();
    }

    long ultimoNSU() throws Exception;

    Optional<String> buscarXmlPorNsu(long nsu) throws Exception;

    void marcarImportado(long nsu) throws Exception;

    Optional<ManifestoRegistro> buscarRegistroPorChave(String chave) throws Exception;

    void atualizarConsultaPorChave(String chave, long nsu, int status, String xml) throws Exception;

    void inserirConsulta(
            long nsu,
            int status,
            String xml,
            int idFuncionario,
            String chave,
            String cnpj,
            String fantasia,
            LocalDate emissao,
            BigDecimal valorNota
    ) throws Exception;

    void atualizarUltimoNSU(long nsu) throws Exception;

    void atualizarStatus(long nsu, int status) throws Exception;

    void atualizarXmlStatusFuncionario(long nsu, int status, String xml, int idFuncionario) throws Exception;
}
