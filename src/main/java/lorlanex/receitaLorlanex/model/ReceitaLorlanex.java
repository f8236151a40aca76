/*
 * Groups the prescription data views as records nested in one class that cannot be instantiated: a
 * list summary (Resumo), a detail view (Detalhe) with its items and audit entries, and the
 * editable subset (Edicao). Detalhe.paraEdicao is the only behaviour: it copies the editable
 * fields of a detail into a new Edicao, so an edit form can start from the current values.
 */
package lorlanex.receitaLorlanex.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Acts only as a namespace for the nested records, so the class is final.
 */
public final class ReceitaLorlanex {

    /**
     * The private constructor stops anyone from creating instances of the namespace class.
     */
    private ReceitaLorlanex() {
    }

    /**
     * Campos necessários para lista de receitas
     */
    public record Resumo(
            int id,
            LocalDate dataVenda,
            LocalDate dataReceita,
            int tipoReceita,
            String tipoReceitaDescricao,
            String notificacao,
            String prescritor,
            String compradorPaciente,
            String pedidos,
            String produtos,
            int itens,
            String statusAnvisa,
            String statusEdicao,
            boolean editavel,
            int classeTerapeutica
    ) {
    }

    /**
     * Campos necessários para lista de itens
     */
    public record Item(
            int idEstoque,
            Integer pedido,
            String produto,
            String lote,
            BigDecimal quantidade,
            String unidadeComercial
    ) {
    }

    /**
     * Each entry holds one field name with its previous and new text values, a reason, an employee
     * name and a timestamp; Detalhe carries a list of them.
     */
    public record Auditoria(
            String campo,
            String valorAnterior,
            String valorNovo,
            String motivo,
            String funcionario,
            LocalDateTime criadoEm
    ) {
    }

    /**
     * Campos necessários para gerenciar uma receita específica
     */
    public record Detalhe(
            int id,
            String situacao,
            LocalDate dataVenda,
            LocalDate dataReceita,
            int tipoReceita,
            String notificacao,
            int tipoUso,
            String prescritor,
            String registroProfissional,
            String conselho,
            String ufConselho,
            String compradorPaciente,
            int sexo,
            int idade,
            int unidadeIdade,
            String numeroDocumento,
            int tipoDocumento,
            String orgaoExpedidor,
            String ufExpedicao,
            String cid,
            int classeTerapeutica,
            String usoProlongado,
            int tipoReceituarioEsperado,
            int validadeReceitaDias,
            boolean editavel,
            String motivoBloqueio,
            List<Item> itens,
            List<Auditoria> auditorias
    ) {
        /**
         * Copies only the 18 components that Edicao declares. It leaves out id, situacao,
         * dataVenda, classeTerapeutica, tipoReceituarioEsperado, validadeReceitaDias, editavel,
         * motivoBloqueio, itens and auditorias, so nothing derived or read-only reaches the edit
         * record.
         */
        public Edicao paraEdicao() {
            // The arguments are positional and must follow Edicao's component order exactly.
            // Several neighbours share a type (int or String), so a swap would still compile and
            // silently move values between fields; any component added to Edicao must be added
            // here in the same place.
            return new Edicao(
                    tipoReceita,
                    notificacao,
                    tipoUso,
                    dataReceita,
                    prescritor,
                    registroProfissional,
                    conselho,
                    ufConselho,
                    compradorPaciente,
                    sexo,
                    idade,
                    unidadeIdade,
                    numeroDocumento,
                    tipoDocumento,
                    orgaoExpedidor,
                    ufExpedicao,
                    cid,
                    usoProlongado
            );
        }
    }

    /**
     * Campos completos passiveis de alteração na edição de uma receita
     */
    public record Edicao(
            int tipoReceita,
            String notificacao,
            int tipoUso,
            LocalDate dataReceita,
            String prescritor,
            String registroProfissional,
            String conselho,
            String ufConselho,
            String compradorPaciente,
            int sexo,
            int idade,
            int unidadeIdade,
            String numeroDocumento,
            int tipoDocumento,
            String orgaoExpedidor,
            String ufExpedicao,
            String cid,
            String usoProlongado
    ) {
    }
}
