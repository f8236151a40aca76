-- Vendas, pedidos, estoque, lotes, devoluções, entregas e ordens de serviço.

CREATE TABLE inf_compra (
    codigonf text,
    custototal numeric,
    custouni numeric,
    id_fornecedor integer,
    id_produto integer,
    preco numeric,
    proporcao numeric,
    uncom text
);

CREATE TABLE tbl_ajusteestoque (
    id_ajuste serial PRIMARY KEY,
    customedio numeric,
    customedioi numeric,
    data timestamp DEFAULT now(),
    id_produto integer,
    id_usuario integer,
    precovenda numeric,
    precovendai numeric,
    quantidade numeric,
    quantidadei numeric,
    status integer
);

CREATE TABLE tbl_controleestoque (
    id_controle_estoque serial PRIMARY KEY,
    customedio numeric,
    custoultimacompra numeric,
    dataultimacompra timestamp,
    id_controle_produto bigserial,
    id_produto integer,
    quantidade numeric
);

CREATE TABLE tbl_devolucao (
    id_devolucao serial PRIMARY KEY,
    datahora timestamp DEFAULT now(),
    datahora_cancelamento timestamp,
    id_clientepf integer,
    id_clientepj integer,
    id_funcionario_cancelamento integer,
    id_funcionario_operador integer,
    id_pedido_estorno integer,
    id_pedido_original integer,
    id_pedido_reversao integer,
    justificativa text,
    justificativa_cancelamento text,
    situacao text,
    situacao_troca text,
    tipo_ressarcimento text,
    valor_total numeric,
    valor_troca_disponivel numeric
);

CREATE TABLE tbl_devolucao_item (
    id_devolucao_item serial PRIMARY KEY,
    destino text,
    id_devolucao integer,
    id_estoque_original integer,
    id_produto integer,
    preco_unitario_liquido numeric,
    quantidade numeric,
    valor_total numeric
);

CREATE TABLE tbl_entrega (
    id_entrega serial PRIMARY KEY,
    apelido_destino text,
    atualizado_em timestamp DEFAULT now(),
    bairro text,
    cep text,
    cidade text,
    complemento text,
    contato_nome text,
    contato_telefone text,
    data_agendada date,
    entregador_nome text,
    entregue_em timestamp,
    forma_pagamento_prevista text,
    hora_fim time,
    hora_inicio time,
    id_endereco_entrega integer,
    id_funcionario_conclusao integer,
    id_funcionario_criacao integer,
    id_funcionario_saida integer,
    id_pedido_logistica integer,
    logradouro text,
    numero text,
    observacao text,
    placa text,
    ponto_referencia text,
    prioridade integer,
    recebedor_documento text,
    recebedor_nome text,
    saiu_em timestamp,
    situacao text,
    uf text,
    veiculo text
);

CREATE TABLE tbl_entrega_evento (
    id_entrega_evento serial PRIMARY KEY,
    datahora timestamp DEFAULT now(),
    id_entrega integer,
    id_funcionario integer,
    observacao text,
    situacao_anterior text,
    situacao_nova text
);

CREATE TABLE tbl_entrega_item (
    id_entrega_item serial PRIMARY KEY,
    id_entrega integer,
    id_pedido_logistica_item integer,
    quantidade_carregada numeric,
    quantidade_entregue numeric,
    quantidade_nao_entregue numeric,
    quantidade_programada numeric
);

CREATE TABLE tbl_entregador (
    id_entregador serial PRIMARY KEY,
    ativo boolean,
    atualizado_em timestamp DEFAULT now(),
    nome text,
    placa text,
    telefone text,
    veiculo text
);

CREATE TABLE tbl_estoque (
    id_estoque serial PRIMARY KEY,
    ajuste_lorlanex_pendente boolean,
    customedio numeric,
    datahora timestamp DEFAULT now(),
    descontoreal numeric,
    evento_lorlanex text,
    funcao integer,
    id_estoque_origem_estorno integer,
    id_estorno_entrada bigint,
    id_fornecedor integer,
    id_func integer,
    id_lorlanex_ref integer,
    id_lote integer,
    id_notafiscal integer,
    id_operadorcx integer,
    id_pedido integer,
    id_produto integer,
    id_snpgc text,
    id_vendedoritem integer,
    motivo_ajuste_lorlanex text,
    obs text,
    preco numeric,
    precototal numeric,
    quantidade numeric,
    statuscx integer,
    valor numeric
);

CREATE TABLE tbl_inventariofechamentoanual (
    ano text,
    customedio numeric,
    id_produto integer,
    preco numeric,
    quantidade numeric,
    versao integer
);

CREATE TABLE tbl_lote (
    id_lote serial PRIMARY KEY,
    fabricacao date,
    id_funcionario integer,
    id_notafiscal integer,
    id_produto integer,
    lote text,
    quant numeric,
    quantidade numeric,
    salvo timestamp,
    status integer,
    validade date
);

CREATE TABLE tbl_lote_ajuste_auditoria (
    criado_em timestamp,
    estoque_antes numeric,
    estoque_depois numeric,
    fabricacao_antes date,
    fabricacao_depois date,
    id_funcionario integer,
    id_lote integer,
    id_produto integer,
    lote_antes text,
    lote_depois text,
    modo text,
    motivo text,
    operacao text,
    quantidade_inicial_antes numeric,
    quantidade_inicial_depois numeric,
    saldo_lote_antes numeric,
    saldo_lote_depois numeric,
    total_lotes_antes numeric,
    total_lotes_depois numeric,
    validade_antes date,
    validade_depois date
);

CREATE TABLE tbl_ordemcompra (
    id_ordemcompra serial PRIMARY KEY,
    data timestamp DEFAULT now(),
    fornecedor text,
    id_funcionario integer,
    obs text,
    previsao date,
    valor numeric
);

CREATE TABLE tbl_os (
    id_os serial PRIMARY KEY,
    cartaoc numeric,
    cartaod numeric,
    cheque numeric,
    cpf text,
    datahora timestamp,
    desconto numeric,
    dinheiro numeric,
    entrada1 timestamp,
    id_cliente integer,
    id_equipamento integer,
    id_veiculo integer,
    idpedido integer,
    idpedidos text,
    impressao text,
    km text,
    marcador text,
    motorista text,
    obs text,
    obsfinal text,
    pg numeric,
    pospago numeric,
    preco numeric,
    saida1 timestamp,
    status integer,
    valorbruto numeric,
    valortotal numeric
);

CREATE TABLE tbl_os_servico (
    detalhe text,
    id_os integer,
    quantidade numeric,
    valor numeric
);

CREATE TABLE tbl_pedido (
    id_pedido serial PRIMARY KEY,
    acrescimo numeric,
    acrescimor numeric,
    cartaocredito numeric,
    cartaocredito10 numeric,
    cartaocredito11 numeric,
    cartaocredito12 numeric,
    cartaocredito2 numeric,
    cartaocredito3 numeric,
    cartaocredito4 numeric,
    cartaocredito5 numeric,
    cartaocredito6 numeric,
    cartaocredito7 numeric,
    cartaocredito8 numeric,
    cartaocredito9 numeric,
    cartaodebito numeric,
    cartaova numeric,
    cartaovr numeric,
    cheque1 numeric,
    credito_loja numeric,
    datahora timestamp DEFAULT now(),
    desconto numeric,
    descontor numeric,
    dinheiro1 numeric,
    fiado numeric,
    id_clientepf integer,
    id_clientepj integer,
    id_controle bigserial,
    id_funcionario integer,
    id_ifood_pedidos text,
    id_veiculo integer,
    id_vendedor integer,
    idcliente integer,
    km text,
    mesa text,
    obs text,
    respdelete integer,
    status integer,
    troca numeric,
    "update" integer,
    valorbruto numeric,
    valorliq numeric,
    xml text
);

CREATE TABLE tbl_pedido_logistica (
    id_pedido_logistica serial PRIMARY KEY,
    atualizado_em timestamp DEFAULT now(),
    id_funcionario_criacao integer,
    id_pedido integer,
    observacao text,
    situacao text
);

CREATE TABLE tbl_pedido_logistica_item (
    id_pedido_logistica_item serial PRIMARY KEY,
    id_estoque_original integer,
    id_pedido_logistica integer,
    id_produto integer,
    quantidade_devolvida_snapshot numeric,
    quantidade_entregue numeric,
    quantidade_para_entrega numeric,
    quantidade_retirada_cliente numeric,
    quantidade_vendida numeric
);

CREATE TABLE tbl_precopromocao (
    id_promocao serial PRIMARY KEY,
    data1 date,
    data2 date,
    id_funcionario integer,
    id_produto integer,
    preco numeric,
    promocao numeric,
    status integer
);

CREATE TABLE tbl_produtodeletado (
    datahora timestamp,
    id_operador integer,
    id_produto integer,
    id_responsavel integer,
    quantidade numeric,
    status integer,
    valoruni numeric
);

CREATE TABLE tbl_produtoordemcompra (
    custofornecedor numeric,
    custototal numeric,
    id_ordemcompra integer,
    id_produto integer,
    quantidade numeric
);

CREATE TABLE tbl_produtovicio (
    horadata timestamp DEFAULT now(),
    id_funcionario integer,
    id_produto integer,
    prejuizo numeric,
    quantidade numeric,
    relatorio text,
    status integer
);

CREATE TABLE tbl_servicocadastrado (
    id_servicocadastrado serial PRIMARY KEY,
    preco numeric,
    servico text
);

CREATE TABLE tbl_subproduto (
    id_subproduto serial PRIMARY KEY,
    sub text
);

CREATE TABLE tbl_subproduto_execucao (
    id_execucao serial PRIMARY KEY,
    executado_em timestamp,
    id_funcionario integer,
    id_notafiscal integer,
    id_subproduto integer,
    nome_configuracao text,
    origem text,
    quantidade_base numeric
);

CREATE TABLE tbl_subprodutoitem (
    id_produto integer,
    id_subproduto integer,
    proporcao numeric,
    status integer
);

CREATE TABLE tbl_troca (
    id_funcionario integer,
    id_vendedor integer,
    just text,
    pedido text,
    valor numeric,
    xml text
);
