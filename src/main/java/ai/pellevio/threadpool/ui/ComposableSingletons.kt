package ai.pellevio.threadpool.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared, non-tracked composable lambda instances used by the main screen. */
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object `ComposableSingletons$MainScreenKt` {
  internal val lambda_1: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -381144404,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_2: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 450217329,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -2131932837, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1301290510, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      562934550, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_6: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 398359066,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_7: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -2039103658,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      839734208, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_9: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 734848151,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_10: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1599091713, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_11: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1080541302,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_12: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1498337613,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_13: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1254800750,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_14: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1011263887,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_15: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1393752817,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_16: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -767727024,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_17: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1822943169,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_18: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1749513703, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -709883241, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_20: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1160525870, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_21: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1792529958,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_22: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      786219104, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_23: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1013331282, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_24: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 44472040,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_25: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -299272875, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_26: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1571136236, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_27: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      325611516, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_28: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1188003437, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_29: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1662224428,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_30: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1675003797,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_31: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      246094998, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_32: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      115988552, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_33: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      83084465, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_34: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      613484108, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_35: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1646233574, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_36: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1862792998, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_37: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      832019869, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_38: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -2043741795, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_39: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -88565539, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_40: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1475902868, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_41: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -854319617, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1850810594, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_43: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      104365662, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_44: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1668834069, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_45: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1657879393, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_46: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1021845052, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_47: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1710914429, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_48: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1335040780,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_49: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      511992570, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_50: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      863074264, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_51: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1794298480, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_52: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -780597145, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_53: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 720192305,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_54: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      859941772, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_55: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      2100091523, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_56: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -819669081, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_57: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -792968262, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_58: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1134139370,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_59: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      781951501, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_60: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      391977009, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_61: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      169128232, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_62: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      91137961, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_63: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      926019259, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_64: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      760233806, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_65: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1094396985, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_66: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -540152350, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_67: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1960345589,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_68: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1868274526,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_69: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 630850753,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_70: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -871631766,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_71: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 29436169,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_72: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1194207741,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_73: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      56437251, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_74: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1862862502, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_75: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 654566465,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_76: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1640595591, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1003197502, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_78: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1809891284,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_79: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1122980381,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_80: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1020503780,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_81: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1130979355,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_82: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 894226062,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_83: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1604828837, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_84: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      4922543, tracked = false) { itemScope: LazyItemScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<LazyItemScope, Composer?, Int, Unit>

  internal val lambda_85: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -680572230, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_86: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -407842383, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_87: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -904178475, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_88: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1881634034, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_89: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -1347927433,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_90: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -661016530,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_91: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1482467631,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_92: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = 1356189913,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_93: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -1876773941, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_94: Function2<Composer?, Int, Unit> = composableLambdaInstance(key = -682240242,
      tracked = false) { composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function2<Composer?, Int, Unit>

  internal val lambda_95: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -399626190, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_96: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      332568447, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      230245953, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1197653066, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_99: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      -586621261, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_100: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      1078630804, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>

  internal val lambda_101: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(key =
      2146481360, tracked = false) { rowScope: RowScope, composer: Composer, changed: Int ->
    return@composableLambdaInstance
  } as Function3<RowScope, Composer?, Int, Unit>
}
