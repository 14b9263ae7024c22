package com.ralronia.aegis.core.playback

import com.google.android.gms.internal.mlkit_common.zzbj
import com.google.android.gms.internal.mlkit_vision_common.zzae
import com.google.android.gms.internal.mlkit_vision_segmentation_bundled.zzby
import com.google.android.gms.internal.play_billing.zzgr
import com.google.common.collect.TreeMultiset
import com.google.common.primitives.UnsignedLongs
import com.google.crypto.tink.shaded.protobuf.CodedOutputStream
import com.google.crypto.tink.util.Bytes
import com.google.firebase.encoders.FieldDescriptor
import com.onesignal.common.services.ServiceBuilder
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

object EncodingUtils {

    fun sizeWithVarint(a: Int, b: Int, c: Int): Int = zzgr.zzz(a) + b + c

    fun addIntPropertyNamed(sourceId: Int, builder: FieldDescriptor.Builder, name: String): FieldDescriptor.Builder {
        val proto = zzby().also { it.zza(sourceId) }
        builder.withProperty(proto.zzb()).build()
        return FieldDescriptor.builder(name)
    }

    fun sizeWithUInt32(a: Int, b: Int, c: Int, d: Int): Int =
        CodedOutputStream.computeUInt32SizeNoTag(a) + b + c + d

    fun intToBytes(value: Int, buffer: ByteBuffer): Bytes =
        Bytes.copyFrom(buffer.putInt(value).array())

    fun addVisionPropertyNamed(sourceId: Int, builder: FieldDescriptor.Builder, name: String): FieldDescriptor.Builder {
        val proto = zzae().also { it.zza(sourceId) }
        builder.withProperty(proto.zzb()).build()
        return FieldDescriptor.builder(name)
    }

    fun addSegmentationProperty(sourceId: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val proto = zzby().also { it.zza(sourceId) }
        return builder.withProperty(proto.zzb()).build()
    }

    fun addVisionProperty(sourceId: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val proto = zzae().also { it.zza(sourceId) }
        return builder.withProperty(proto.zzb()).build()
    }

    fun applyVisionProperty(sourceId: Int, builder: FieldDescriptor.Builder) {
        val proto = zzae().also { it.zza(sourceId) }
        builder.withProperty(proto.zzb()).build()
    }

    fun concatStrings(prefix: String, value: StringBuilder): String =
        StringBuilder(prefix).append(value).toString()

    fun newObjectRef(value: Any?): Ref.ObjectRef<Any?> {
        // Rethrows the exception if value holds a failed Result
        Result.success(value).getOrThrow()
        return Ref.ObjectRef<Any?>()
    }

    fun buildJsonPair(key1: String, value1: String, key2: String, value2: String): JSONObject =
        JSONObject().put(key1, value1).put(key2, value2)

    fun applyCommonProperty(sourceId: Int, builder: FieldDescriptor.Builder) {
        val proto = zzbj().also { it.zza(sourceId) }
        builder.withProperty(proto.zzb()).build()
    }

    fun registerProviders(reg: ServiceBuilder, s1: Class<*>, t1: Class<*>, s2: Class<*>, t2: Class<*>) {
        reg.register(s1).provides(t1)
        reg.register(s2).provides(t2)
    }

    /** Masking dispatchers */
    fun _dispatch_isMasked(variant: Int, x: Int, y: Int): Boolean =
        when (variant) {
            1 -> (x + y) and 1 == 0
            2 -> x and 1 == 0
            3 -> y % 3 == 0
            4 -> (x + y) % 3 == 0
            5 -> ((x / 2) + (y / 3)) and 1 == 0
            6 -> (x * y) % 6 == 0
            7 -> (x * y) % 6 < 3
            else -> (((x * y) % 3) + (x + y)) and 1 == 0
        }

    fun _dispatch_nodeAggregate(variant: Int, node: TreeMultiset.AvlNode<*>?): Int =
        if (variant != 1) 1 else node!!.elemCount

    /** Computes x * x mod m; variants other than 1 split x into 32-bit halves to stay within unsigned range. */
    fun _dispatch_squareMod(case: Int, x: Long, mod: Long): Long =
        if (case != 1) {
            val hi = x ushr 32
            val lo = x and 0xffffffffL
            val r0 = _times2ToThe32Mod(hi * hi, mod)
            val term = hi * lo * 2L
            val r1 = _times2ToThe32Mod(r0 + (if (term < 0) UnsignedLongs.remainder(term, mod) else term), mod)
            val low = UnsignedLongs.remainder(lo * lo, mod)
            r1 + low.let { add ->
                if (r1 >= mod - add) add - mod else add
            }
        } else x * x % mod

    fun _dispatch_treeAggregate(case: Int, node: TreeMultiset.AvlNode<*>?): Long =
        if (case != 1) (node?.distinctElements?.toLong() ?: 0L) else (node?.totalCount ?: 0L)

    /** Returns x * 2^32 mod m, shifting in steps that do not overflow. */
    fun _times2ToThe32Mod(x: Long, m: Long): Long {
        var value = x
        val shift = 32
        var remaining = shift
        do {
            val step = minOf(remaining, value.countLeadingZeroBits())
            value = UnsignedLongs.remainder(value shl step, m)
            remaining -= step
        } while (remaining > 0)
        return value
    }

    fun applySegmentationProperty(sourceId: Int, builder: FieldDescriptor.Builder) {
        val proto = zzby().also { it.zza(sourceId) }
        builder.withProperty(proto.zzb()).build()
    }

    fun stringValueOf(value: Int): String =
        when (value) {
            1 -> "CREATED"
            2 -> "UNPACKED"
            3 -> "PACKED"
            4 -> "RELEASED"
            else -> "null"
        }
}
