-- Financeiro: duplicatas, fluxo de caixa, cartões, despesas, conciliação bancária e estornos.

CREATE TABLE conc_banco (
    id_banco serial PRIMARY KEY,
    agencia text,
    banco text,
    cod_banco text,
    conta text,
    controle_extrato text,
    escolha integer,
    status integer,
    tipo text
);

CREATE TABLE conc_despesa_estado_anterior (
    id_contaspg integer,
    id_movimentacao integer,
    pagou_anterior date,
    pagou_conciliado date,
    valorpg_anterior numeric,
    valorpg_conciliado numeric
);

CREATE TABLE conc_extrato_dia (
    data date,
    id_banco integer,
    origem text
);

CREATE TABLE conc_importacao (
    dias_ignorados integer,
    fim date,
    id_banco integer,
    ignorados integer,
    inicio date,
    novos integer,
    origem text,
    recebidos integer
);

CREATE TABLE conc_movimentacao (
    id_movimentacao serial PRIMARY KEY,
    cod_referencia text,
    data date,
    escolha integer,
    id_banco integer,
    id_despesa integer[],
    id_mae integer,
    id_mov integer[],
    id_transferencia integer,
    mae boolean,
    obs text,
    origem text,
    pai integer,
    taxa numeric,
    tipo text,
    valor numeric
);

CREATE TABLE conc_movimento_origem (
    data_original date,
    descricao_original text,
    id_banco integer,
    id_movimentacao integer,
    origem text,
    referencia text,
    valor_original numeric
);

CREATE TABLE conc_receita_sistema (
    datahora timestamp DEFAULT now(),
    fechamentocx integer,
    regra integer
);

CREATE TABLE conc_sincronizacao (
    automatico boolean,
    banco_api text,
    conta_api text,
    data_inicial timestamp,
    id_banco integer,
    saldo_consultado_em timestamp,
    saldo_disponivel numeric,
    ultima_consulta timestamp,
    ultima_data_consultada date,
    PRIMARY KEY (id_banco)
);

CREATE TABLE inf_tband (
    id_tband serial PRIMARY KEY,
    bandeira text
);

CREATE TABLE tbl_banco (
    banco text
);

CREATE TABLE tbl_caixadespesas (
    id_caixadespesa serial PRIMARY KEY,
    despesa text,
    id_grupo_despesa integer
);

CREATE TABLE tbl_cartaocredito (
    id_cartaocredito serial PRIMARY KEY,
    dias integer,
    id_grupocartao integer,
    "index" integer,
    parcelaunificar integer,
    status integer,
    taxa numeric
);

CREATE TABLE tbl_cheque (
    id_cheque serial PRIMARY KEY,
    banco text,
    data date,
    datahora timestamp DEFAULT now(),
    donocheque text,
    id_duplicata text,
    id_estorno_recebimento integer,
    id_fluxocx integer,
    id_os integer,
    id_pedido integer,
    id_recpospago integer,
    ncheque text,
    valor numeric
);

CREATE TABLE tbl_cliente_credito_movimento (
    id_credito_movimento serial PRIMARY KEY,
    datahora timestamp DEFAULT now(),
    descricao text,
    id_clientepf integer,
    id_clientepj integer,
    id_devolucao integer,
    id_estorno_recebimento integer,
    id_funcionario integer,
    id_pedido_utilizacao integer,
    id_recpospago_utilizacao integer,
    valor numeric
);

CREATE TABLE tbl_contaspg (
    id_contaspg serial PRIMARY KEY,
    competencia date,
    id_descricaodespesa integer,
    id_despesa integer,
    id_funcionario integer,
    pagou date,
    texto text,
    valor numeric,
    valorpg numeric,
    vencimento date
);

CREATE TABLE tbl_descricaodespesa (
    id_descricaodespesa serial PRIMARY KEY,
    descricao text,
    id_caixadespesa integer
);

CREATE TABLE tbl_duplicata (
    id_duplicata serial PRIMARY KEY,
    bloqueado integer,
    datahora timestamp DEFAULT now(),
    emissao timestamp,
    id_clientepf integer,
    id_clientepj integer,
    id_estorno_recomposicao integer,
    id_os integer,
    id_pedido integer,
    id_recpospago_origem integer,
    id_recpospago_quitacao integer,
    multa numeric,
    obs text,
    parcela text,
    status integer,
    valor numeric,
    valorpg numeric,
    vencimento date,
    xml text
);

CREATE TABLE tbl_duplicata_abatimento_estorno (
    abatimento numeric,
    id_duplicata integer,
    valor_base numeric
);

CREATE TABLE tbl_estorno (
    id_funcionario integer,
    id_pedido integer,
    id_produto integer,
    justificativa text,
    quantidade numeric,
    valorestorno numeric
);

CREATE TABLE tbl_estorno_credito_reaplicacao (
    id_estorno_destino integer,
    id_estorno_origem integer,
    valor numeric
);

CREATE TABLE tbl_estorno_credito_recomposicao (
    id_estorno integer,
    id_recpospago integer
);

CREATE TABLE tbl_estorno_duplicata_recomposicao (
    id_duplicata integer,
    id_estorno integer,
    valor_antes numeric,
    valor_depois numeric
);

CREATE TABLE tbl_estorno_entrada_estoque (
    id_estorno_entrada serial PRIMARY KEY,
    id_funcionario integer,
    id_funcionario_reentrada integer,
    id_notafiscal integer,
    id_notafiscal_reentrada integer,
    justificativa text,
    reentrado_em timestamp
);

CREATE TABLE tbl_estorno_recebimento_duplicata (
    id_estorno serial PRIMARY KEY,
    credito_excedente numeric,
    credito_excedente_reaplicado numeric,
    criterio_legado text,
    datahora timestamp DEFAULT now(),
    debito_reposto numeric,
    duplicatas_repostas text,
    id_funcionario integer,
    id_recebimento_raiz integer,
    id_recpospago integer,
    legado boolean,
    motivo text,
    nome_funcionario text,
    ordem_sequencia integer,
    pospago_cancelado numeric,
    recebimentos_preservados text,
    recomposto boolean,
    terminal integer
);

CREATE TABLE tbl_estorno_recebimento_legado_cartao (
    id_estorno integer,
    id_fluxocartao integer
);

CREATE TABLE tbl_faturamentodeletado (
    datahora timestamp DEFAULT now(),
    id_operador integer,
    id_pedido integer,
    id_responsavel integer,
    observacao text,
    status integer,
    valorpedido integer
);

CREATE TABLE tbl_fechamentocx (
    id_fechamentocx serial PRIMARY KEY,
    abertura timestamp DEFAULT now(),
    credito_loja_utilizado numeric,
    dcartao numeric,
    dcheque numeric,
    dcredito numeric,
    ddinheiro numeric,
    dpospago numeric,
    dvr numeric,
    estorno_dinheiro numeric,
    faturamento numeric,
    fcartao numeric,
    fcheque numeric,
    fcredito numeric,
    fdinheiro numeric,
    fechamento timestamp DEFAULT now(),
    fvr numeric,
    id_funcionario integer,
    id_responsavel integer,
    ocorrencia text,
    qcartao numeric,
    qcheque numeric,
    qcredito numeric,
    qdinheiro numeric,
    qvr numeric,
    recpospago numeric,
    retiradasuper numeric,
    status integer,
    totalemcaixa numeric,
    troconocaixa numeric,
    xml text
);

CREATE TABLE tbl_fluxocartao (
    id_fluxocartao serial PRIMARY KEY,
    forma text,
    id_duplicata text,
    id_estorno_recebimento integer,
    id_grupocartao integer,
    id_os integer,
    id_pedido integer,
    id_recpospago integer,
    lancamento date,
    ok integer,
    taxa numeric,
    texto text,
    valor numeric,
    valorliquido numeric,
    vencimento date
);

CREATE TABLE tbl_fluxocx (
    id_fluxocx serial PRIMARY KEY,
    datahora timestamp DEFAULT now(),
    id_cartaocredito integer,
    id_cliente integer,
    id_estorno_recebimento integer,
    id_fechamentocx integer,
    id_funcionario integer,
    id_lanfluxocaixa integer,
    id_opcaopg integer,
    id_os integer,
    id_pedido integer,
    id_recpospago integer,
    status integer,
    texto text,
    valor numeric,
    vencimento date
);

CREATE TABLE tbl_grupo_despesa (
    id_grupo_despesa serial PRIMARY KEY,
    nome text
);

CREATE TABLE tbl_grupocartao (
    id_grupocartao serial PRIMARY KEY,
    cnpj text,
    grupocartao text,
    status integer,
    tef_habilitado boolean
);

CREATE TABLE tbl_parcelamento_configuracao (
    atualizado_em timestamp,
    id integer,
    maximo_cartao integer,
    maximo_pospago integer,
    PRIMARY KEY (id)
);

CREATE TABLE tbl_recebimento_duplicata_item (
    datahora_anterior timestamp,
    id_duplicata integer,
    id_recpospago integer,
    multa_anterior numeric,
    status_anterior integer,
    valor_original numeric,
    valorpg_anterior numeric,
    xml_anterior text
);

CREATE TABLE tbl_recpospago (
    id_recpospago serial PRIMARY KEY,
    acrescimo numeric,
    cartao numeric,
    cheque numeric,
    credito_loja numeric,
    datahora timestamp DEFAULT now(),
    desconto numeric,
    dinheiro numeric,
    duplicata text,
    id_cliente integer,
    id_funcionario integer,
    id_recpospago_origem integer,
    pedido text,
    pospago numeric,
    status integer,
    valor numeric,
    valorbruto numeric,
    xmlpg text
);
