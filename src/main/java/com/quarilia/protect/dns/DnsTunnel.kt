/*
 * Decodes incoming IP packets with DnsPacket and turns DNS queries into Query actions with fresh
 * ids, whether they arrive over UDP or over a small TCP state machine. Results fed back through
 * onAnswer become Write actions that hold reply packets. Outstanding queries live in pending,
 * keyed by id, and TCP connections live in sessions, keyed by client address and port; both are
 * bounded in size. Each session allows at most one unacknowledged segment (flight) and one query
 * in progress (waiting), so flush moves it forward after every ack, answer or new input. The
 * caller must call tick regularly, because timeouts and retransmissions happen only there.
 */
package com.quarilia.protect.dns

import kotlin.random.Random

class DnsTunnel {
  sealed interface Action {
    data class Query(val id: Long, val message: ByteArray) : Action
    data class Write(val packet: ByteArray) : Action
  }

  /**
   * The original packet is kept so the reply can be addressed back to the client; tcp is null for
   * queries that came over UDP.
   */
  private data class Pending(val packet: DnsPacket, val query: ByteArray, val tcp: Tcp?, val at: Long)
  private class Flight(val sequence: Int, val flags: Int, val data: ByteArray, var at: Long, var retries: Int = 0)
  private data class Key(val ip: Int, val port: Int)

  private class Tcp(val packet: DnsPacket, var receiveNext: Int, var sendNext: Int, var at: Long) {
    var established = false
    var clientClosed = false
    var finSent = false
    var window = packet.window
    var input = ByteArray(0)
    var output = ByteArray(0)
    var flight: Flight? = null
    var waiting = false
  }

  private var nextId = 0L
  private val pending = linkedMapOf<Long, Pending>()
  private val sessions = linkedMapOf<Key, Tcp>()

  fun onPacket(bytes: ByteArray, now: Long): List<Action> = buildList {
    val packet = DnsPacket.decode(bytes) ?: return@buildList
    // Protocol 17 is UDP; everything else is handled as TCP
    if (packet.protocol == 17) {
      if (DnsMessage.isQuery(packet.data)) request(packet, packet.data, null, now, this)
    } else tcp(packet, now, this)
  }

  private fun request(packet: DnsPacket, query: ByteArray, tcp: Tcp?, now: Long, actions: MutableList<Action>) {
    // Too many outstanding queries: answer with an error right away
    if (pending.size >= 128) {
      if (tcp == null) actions += Action.Write(packet.reply(DnsMessage.error(query))) else answerTcp(tcp, DnsMessage.error(query), now, actions)
      return
    }
    // Ids only grow and are never reused, so an answer for a removed or expired id finds nothing
    // in onAnswer.
    pending[++nextId] = Pending(packet, query, tcp, now)
    actions += Action.Query(nextId, query)
  }

  fun onAnswer(id: Long, bytes: ByteArray?, now: Long): List<Action> = buildList {
    val request = pending.remove(id) ?: return@buildList
    val answer = if (bytes == null || !DnsMessage.matches(request.query, bytes)) DnsMessage.error(request.query) else bytes
    // A TCP answer is dropped unless the session in sessions is the same object, which fails if it
    // was removed or replaced in the meantime.
    val tcp = request.tcp
    // UDP answers over 512 bytes are replaced by a truncated error
    if (tcp == null) add(Action.Write(request.packet.reply(if (answer.size <= 512) answer else DnsMessage.error(request.query, true))))
    else if (sessions[Key(tcp.packet.source, tcp.packet.sourcePort)] === tcp) answerTcp(tcp, answer, now, this)
  }

  private fun answerTcp(tcp: Tcp, answer: ByteArray, now: Long, actions: MutableList<Action>) {
    tcp.waiting = false
    // DNS over TCP prefixes each message with its 16-bit length
    tcp.output = ByteArray(answer.size + 2).also { it.put16(0, answer.size); answer.copyInto(it, 2) }
    flush(tcp, now, actions)
  }

  private fun emit(tcp: Tcp, sequence: Int, flags: Int, bytes: ByteArray, actions: MutableList<Action>) {
    // input never grows past 65537 bytes, so the window reaches 0 when input is full; with 10
    // bytes buffered it is 65527, and when input is empty it is capped at 65535.
    val window = minOf(65535, 65537 - tcp.input.size)
    actions += Action.Write(tcp.packet.reply(bytes, sequence, tcp.receiveNext, flags, window))
  }

  private fun ack(tcp: Tcp, actions: MutableList<Action>) = emit(tcp, tcp.sendNext, 0x10, ByteArray(0), actions)

  private fun reliable(tcp: Tcp, flags: Int, bytes: ByteArray, now: Long, actions: MutableList<Action>) {
    // For a SYN-ACK, 0x12 and 3 gives 2, so sendNext grows by 1; for data, 0x18 and 3 gives 0, so
    // it grows by the data size only.
    tcp.flight = Flight(tcp.sendNext, flags, bytes, now)
    emit(tcp, tcp.sendNext, flags, bytes, actions)
    // SYN and FIN each take up one sequence number
    tcp.sendNext += bytes.size + if (flags and 3 == 0) 0 else 1
  }

  private fun flush(tcp: Tcp, now: Long, actions: MutableList<Action>) {
    if (!tcp.established || tcp.flight != null) return
    if (tcp.output.isNotEmpty()) {
      // A zero window from the client sends nothing until a later ack raises tcp.window and calls
      // flush again.
      val size = minOf(tcp.output.size, tcp.window, 512)
      if (size > 0) {
        val data = tcp.output.copyOfRange(0, size)
        tcp.output = tcp.output.copyOfRange(size, tcp.output.size)
        reliable(tcp, 0x18, data, now, actions)
      }
      return
    }
    if (!tcp.waiting) {
      if (tcp.input.size >= 2) {
        val size = tcp.input.u16(0)
        // A length below 12 cannot hold a DNS header.
        if (size < 12) return reset(tcp, actions)
        if (tcp.input.size >= size + 2) {
          val query = tcp.input.copyOfRange(2, size + 2)
          if (!DnsMessage.isQuery(query)) return reset(tcp, actions)
          tcp.input = tcp.input.copyOfRange(size + 2, tcp.input.size)
          // Blocks parsing of further queries on this session until answerTcp delivers the answer.
          tcp.waiting = true
          request(tcp.packet, query, tcp, now, actions)
          return ack(tcp, actions)
        }
      }
      // FIN goes out only once all output has been sent and no query is outstanding.
      if (tcp.clientClosed && !tcp.finSent) {
        tcp.finSent = true
        reliable(tcp, 0x11, ByteArray(0), now, actions)
      }
    }
  }

  private fun reset(tcp: Tcp, actions: MutableList<Action>) {
    // 0x14 is RST with ACK.
    emit(tcp, tcp.sendNext, 0x14, ByteArray(0), actions)
    remove(tcp)
  }

  private fun remove(tcp: Tcp) {
    sessions.remove(Key(tcp.packet.source, tcp.packet.sourcePort))
    // Dropping the session's pending queries makes their later answers fall through in onAnswer.
    pending.entries.removeAll { it.value.tcp === tcp }
  }

  private fun tcp(packet: DnsPacket, now: Long, actions: MutableList<Action>) {
    val key = Key(packet.source, packet.sourcePort)
    val tcp = sessions[key]
    // RST
    if (packet.flags and 4 != 0) {
      // An RST is honoured only at exactly the expected sequence number.
      if (tcp != null && packet.sequence == tcp.receiveNext) remove(tcp)
      return
    }
    // SYN without ACK
    if (packet.flags and 0x12 == 0x02) {
      if (tcp != null) {
        // A repeated SYN during the handshake resends the SYN-ACK without counting a retry.
        if (!tcp.established && packet.sequence + 1 == tcp.receiveNext) tcp.flight?.let { emit(tcp, it.sequence, it.flags, it.data, actions) }
        return
      }
      if (sessions.size >= 32 || packet.data.isNotEmpty()) return
      val next = Tcp(packet, packet.sequence + 1, Random.nextInt(), now)
      sessions[key] = next
      return reliable(next, 0x12, ByteArray(0), now, actions)
    }
    tcp ?: return
    if (packet.flags and 0x10 == 0 || packet.flags and 2 != 0) return
    // The signed difference handles sequence wraparound; an ack for data never sent only gets an
    // ack back.
    if (packet.acknowledgement - tcp.sendNext > 0) return ack(tcp, actions)
    tcp.flight?.let {
      // Only a full ack clears the flight; a partial ack leaves it in place for retransmission by
      // tick.
      if (packet.acknowledgement == tcp.sendNext) {
        tcp.flight = null
        if (it.flags and 2 != 0) tcp.established = true
        if (it.flags and 1 != 0) return remove(tcp)
      }
    }
    if (!tcp.established) return
    tcp.at = now
    tcp.window = packet.window
    if (packet.data.isNotEmpty()) {
      // With receiveNext 1010 and a 30-byte segment at 1000, overlap is 10, so the 20 new bytes
      // are appended.
      val overlap = tcp.receiveNext - packet.sequence
      if (overlap !in 0..packet.data.size || tcp.clientClosed) return ack(tcp, actions)
      val data = packet.data.copyOfRange(overlap, packet.data.size)
      if (data.size > 65537 - tcp.input.size) return ack(tcp, actions)
      tcp.input += data
      tcp.receiveNext += data.size
      ack(tcp, actions)
    } else if (packet.sequence != tcp.receiveNext && packet.flags and 1 == 0) return ack(tcp, actions)
    // FIN
    if (packet.flags and 1 != 0) {
      // A FIN counts only when it follows all received data.
      if (packet.sequence + packet.data.size == tcp.receiveNext && !tcp.clientClosed) {
        tcp.receiveNext++
        tcp.clientClosed = true
      }
      ack(tcp, actions)
    }
    flush(tcp, now, actions)
  }

  fun tick(now: Long): List<Action> = buildList {
    // Queries unanswered after 12000 ms are answered with an error through onAnswer.
    for (id in pending.filterValues { now - it.at >= 12000 }.keys.toList()) addAll(onAnswer(id, null, now))
    for (tcp in sessions.values.toList()) {
      if (now - tcp.at >= 60000) this@DnsTunnel.remove(tcp)
      else {
        val flight = tcp.flight ?: continue
        // Retransmit with exponential backoff
        if (now - flight.at < 1000L shl minOf(flight.retries, 3)) continue
        // With the shift capped at 3, the waits are 1, 2, 4, 8 and 8 seconds; once five
        // retransmits have gone unacknowledged, the session is dropped.
        if (flight.retries >= 5) this@DnsTunnel.remove(tcp)
        else {
          flight.retries++
          flight.at = now
          emit(tcp, flight.sequence, flight.flags, flight.data, this)
        }
      }
    }
  }
}
