/*
 * Resolves text keys from LocalizedStrings to Android string resources as the Android
 * implementation of PlatformStrings. Two static key-to-id maps hold the links: the static block
 * fills ids when the class loads, and altIds is only read here. get and formatTranslationOrNull
 * consult ids, getStrict and formatTranslation consult altIds, and all four pass through lookup or
 * formatFrom into AndroidResources. Results therefore depend on AndroidResources having been
 * initialized, and an unknown key yields null.
 */
package app.resources;

import java.util.HashMap;
import java.util.Map;

import app.ids.StringIds;
import app.locale.LocalizedStrings;
import app.locale.PlatformStrings;
import utils.CommonUtils2;

/**
 * Android translations.
 *
 */
public final class PlatformLang implements PlatformStrings {

   /**
    * String resources to Android's IDs for translation purposes.
    */
   public static final Map<String, Integer> ids = new HashMap<String, Integer>();
   /**
    * Second key-to-id table, consulted by getStrict and formatTranslation; a key present only in
    * ids resolves to null through those two methods.
    */
   public static final Map<String, Integer> altIds = new HashMap<String, Integer>();

   static {
      // Runs once at class load, so every instance shares these entries. HashMap.put replaces on a
      // repeated key, so if two key constants carried equal text, the later put would decide the
      // id. Only resource ids are stored; the wording is read later through the Resources held by
      // AndroidResources at lookup time.
      ids.put(LocalizedStrings.balances, StringIds.s1);
      ids.put(LocalizedStrings.clickToCreateScanner, StringIds.O3);
      ids.put(LocalizedStrings.funds, StringIds.G7);
      ids.put(LocalizedStrings.eventContracts, StringIds.p6);
      ids.put(LocalizedStrings.bonds, StringIds.Z1);
      ids.put(LocalizedStrings.loading, StringIds.zd);
      ids.put(LocalizedStrings.loadingDotted, StringIds.yd);
      ids.put(LocalizedStrings.margins, StringIds.oe);
      ids.put(LocalizedStrings.mktValue, StringIds.Ve);
      ids.put(LocalizedStrings.scannerName, StringIds.Yj);
      ids.put(LocalizedStrings.unknown, StringIds.En);
      ids.put(LocalizedStrings.noData, StringIds.Tf);
      ids.put(LocalizedStrings.sortBy, StringIds.hl);
      ids.put(LocalizedStrings.anyWatermark, StringIds.f0);
      ids.put(LocalizedStrings.price, StringIds.bi);
      ids.put(LocalizedStrings.priceAlert, StringIds.di);
      ids.put(LocalizedStrings.trade, StringIds.Um);
      ids.put(LocalizedStrings.tradeAlert, StringIds.Pm);
      ids.put(LocalizedStrings.marginCushion, StringIds.pe);
      ids.put(LocalizedStrings.margin, StringIds.ne);
      ids.put(LocalizedStrings.unknownCondition, StringIds.Fn);
      ids.put(LocalizedStrings.timeCondition, StringIds.rm);
      ids.put(LocalizedStrings.volumeCondition, StringIds.jo);
      ids.put(LocalizedStrings.percentChange, StringIds.vh);
      ids.put(LocalizedStrings.tradingAccount, StringIds.Vm);
      // A HashMap keeps no insertion order, so the order of these puts has no effect on lookups;
      // only each key-to-id pair matters.
      ids.put(LocalizedStrings.R, StringIds.xn);
      ids.put(LocalizedStrings.A, StringIds.pc);
      ids.put(LocalizedStrings.B, StringIds.zi);
      ids.put(LocalizedStrings.C, StringIds.N0);
      ids.put(LocalizedStrings.D, StringIds.K4);
      ids.put(LocalizedStrings.F, StringIds.ck);
      ids.put(LocalizedStrings.G, StringIds.u8);
      ids.put(LocalizedStrings.H, StringIds.z4);
      ids.put(LocalizedStrings.I, StringIds.of);
      ids.put(LocalizedStrings.J, StringIds.Ln);
      ids.put(LocalizedStrings.K, StringIds.o4);
      ids.put(LocalizedStrings.L, StringIds.Jk);
      ids.put(LocalizedStrings.M, StringIds.U0);
      ids.put(LocalizedStrings.N, StringIds.p4);
      ids.put(LocalizedStrings.O, StringIds.Cf);
      ids.put(LocalizedStrings.P, StringIds.nc);
      ids.put(LocalizedStrings.S, StringIds.W3);
      ids.put(LocalizedStrings.T, StringIds.vg);
      ids.put(LocalizedStrings.U, StringIds.xg);
      ids.put(LocalizedStrings.V, StringIds.P7);
      ids.put(LocalizedStrings.W, StringIds.Hl);
      ids.put(LocalizedStrings.X, StringIds.X3);
      ids.put(LocalizedStrings.Y, StringIds.pl);
      ids.put(LocalizedStrings.Z, StringIds.i2);
      ids.put(LocalizedStrings.a0, StringIds.Dk);
      ids.put(LocalizedStrings.c0, StringIds.c2);
      ids.put(LocalizedStrings.b0, StringIds.d2);
      ids.put(LocalizedStrings.d0, StringIds.fl);
      ids.put(LocalizedStrings.e0, StringIds.Xk);
      ids.put(LocalizedStrings.f0, StringIds.w6);
      ids.put(LocalizedStrings.g0, StringIds.x6);
      ids.put(LocalizedStrings.h0, StringIds.Cc);
      ids.put(LocalizedStrings.i0, StringIds.v5);
      ids.put(LocalizedStrings.j0, StringIds.Ti);
      ids.put(LocalizedStrings.k0, StringIds.uc);
      ids.put(LocalizedStrings.l0, StringIds.vc);
      ids.put(LocalizedStrings.m0, StringIds.oj);
      ids.put(LocalizedStrings.n0, StringIds.v6);
      ids.put(LocalizedStrings.o0, StringIds.s6);
      ids.put(LocalizedStrings.p0, StringIds.tk);
      ids.put(LocalizedStrings.q0, StringIds.Km);
      ids.put(LocalizedStrings.r0, StringIds.Fe);
      ids.put(LocalizedStrings.s0, StringIds.t1);
      ids.put(LocalizedStrings.t0, StringIds.ud);
      ids.put(LocalizedStrings.u0, StringIds.x2);
      ids.put(LocalizedStrings.w0, StringIds.M6);
      ids.put(LocalizedStrings.x0, StringIds.N6);
      ids.put(LocalizedStrings.y0, StringIds.I6);
      ids.put(LocalizedStrings.z0, StringIds.J6);
      ids.put(LocalizedStrings.A0, StringIds.K6);
      ids.put(LocalizedStrings.B0, StringIds.ag);
      ids.put(LocalizedStrings.C0, StringIds.gd);
      ids.put(LocalizedStrings.v0, StringIds.u);
      ids.put(LocalizedStrings.D0, StringIds.Zm);
      ids.put(LocalizedStrings.E0, StringIds.H6);
      ids.put(LocalizedStrings.F0, StringIds.w);
      ids.put(LocalizedStrings.G0, StringIds.L6);
      ids.put(LocalizedStrings.H0, StringIds.un);
      ids.put(LocalizedStrings.I0, StringIds.Ld);
      ids.put(LocalizedStrings.J0, StringIds.r4);
      ids.put(LocalizedStrings.K0, StringIds.yn);
      ids.put(LocalizedStrings.L0, StringIds.b3);
      ids.put(LocalizedStrings.M0, StringIds.a3);
      ids.put(LocalizedStrings.N0, StringIds.yc);
      ids.put(LocalizedStrings.P0, StringIds.Eg);
      ids.put(LocalizedStrings.O0, StringIds.d0);
      ids.put(LocalizedStrings.Q0, StringIds.e0);
      ids.put(LocalizedStrings.R0, StringIds.S4);
      ids.put(LocalizedStrings.S0, StringIds.F5);
      ids.put(LocalizedStrings.T0, StringIds.Tc);
      ids.put(LocalizedStrings.U0, StringIds.G5);
      ids.put(LocalizedStrings.V0, StringIds.O1);
      ids.put(LocalizedStrings.W0, StringIds.Zc);
      ids.put(LocalizedStrings.X0, StringIds.Oe);
      ids.put(LocalizedStrings.Y0, StringIds.kc);
      ids.put(LocalizedStrings.Z0, StringIds.ok);
      ids.put(LocalizedStrings.a1, StringIds.q4);
      ids.put(LocalizedStrings.b1, StringIds.Sf);
      ids.put(LocalizedStrings.c1, StringIds.q2);
      ids.put(LocalizedStrings.d1, StringIds.ti);
      ids.put(LocalizedStrings.e1, StringIds.Oi);
      ids.put(LocalizedStrings.f1, StringIds.W4);
      ids.put(LocalizedStrings.g1, StringIds.a7);
      ids.put(LocalizedStrings.h1, StringIds.B7);
      ids.put(LocalizedStrings.i1, StringIds.U6);
      ids.put(LocalizedStrings.j1, StringIds.l2);
      ids.put(LocalizedStrings.k1, StringIds.Fk);
      ids.put(LocalizedStrings.l1, StringIds.w2);
      ids.put(LocalizedStrings.m1, StringIds.zc);
      ids.put(LocalizedStrings.o1, StringIds.b1);
      ids.put(LocalizedStrings.p1, StringIds.q5);
      ids.put(LocalizedStrings.n, StringIds.Gn);
      ids.put(LocalizedStrings.q1, StringIds.cg);
      ids.put(LocalizedStrings.r1, StringIds.Kn);
      ids.put(LocalizedStrings.A1, StringIds.el);
      ids.put(LocalizedStrings.B1, StringIds.g5);
      ids.put(LocalizedStrings.F2, StringIds.Ri);
      ids.put(LocalizedStrings.C1, StringIds.b2);
      ids.put(LocalizedStrings.D1, StringIds.B6);
      ids.put(LocalizedStrings.E1, StringIds.Sc);
      ids.put(LocalizedStrings.F1, StringIds.O0);
      ids.put(LocalizedStrings.G1, StringIds.C6);
      ids.put(LocalizedStrings.H1, StringIds.d1);
      ids.put(LocalizedStrings.s1, StringIds.li);
      ids.put(LocalizedStrings.t1, StringIds.Xf);
      ids.put(LocalizedStrings.u1, StringIds.mf);
      ids.put(LocalizedStrings.v1, StringIds.mh);
      ids.put(LocalizedStrings.x1, StringIds.Cn);
      ids.put(LocalizedStrings.w1, StringIds.ki);
      ids.put(LocalizedStrings.y1, StringIds.Q7);
      ids.put(LocalizedStrings.z1, StringIds.O7);
      ids.put(LocalizedStrings.n1, StringIds.Ac);
      ids.put(LocalizedStrings.J1, StringIds.ql);
      ids.put(LocalizedStrings.g, StringIds.B4);
      ids.put(LocalizedStrings.K1, StringIds.K7);
      ids.put(LocalizedStrings.L1, StringIds.rg);
      ids.put(LocalizedStrings.M1, StringIds.lc);
      ids.put(LocalizedStrings.N1, StringIds.N7);
      ids.put(LocalizedStrings.O1, StringIds.oo);
      ids.put(LocalizedStrings.P1, StringIds.u7);
      ids.put(LocalizedStrings.d2, StringIds.wc);
      ids.put(LocalizedStrings.e2, StringIds.Ef);
      ids.put(LocalizedStrings.f2, StringIds.M4);
      ids.put(LocalizedStrings.g2, StringIds.j8);
      ids.put(LocalizedStrings.h2, StringIds.l8);
      ids.put(LocalizedStrings.i2, StringIds.V0);
      ids.put(LocalizedStrings.j2, StringIds.Ga);
      ids.put(LocalizedStrings.k2, StringIds.N4);
      ids.put(LocalizedStrings.l2, StringIds.k8);
      ids.put(LocalizedStrings.m2, StringIds.f7);
      ids.put(LocalizedStrings.n2, StringIds.W0);
      ids.put(LocalizedStrings.o2, StringIds.rh);
      ids.put(LocalizedStrings.p2, StringIds.gn);
      ids.put(LocalizedStrings.q2, StringIds.sl);
      ids.put(LocalizedStrings.r2, StringIds.rl);
      ids.put(LocalizedStrings.s2, StringIds.dj);
      ids.put(LocalizedStrings.t2, StringIds.re);
      ids.put(LocalizedStrings.u2, StringIds.pd);
      ids.put(LocalizedStrings.v2, StringIds.ze);
      ids.put(LocalizedStrings.w2, StringIds.qd);
      ids.put(LocalizedStrings.x2, StringIds.ye);
      ids.put(LocalizedStrings.y2, StringIds.rd);
      ids.put(LocalizedStrings.z2, StringIds.Ce);
      ids.put(LocalizedStrings.A2, StringIds.yl);
      ids.put(LocalizedStrings.B2, StringIds.jn);
      ids.put(LocalizedStrings.C2, StringIds.fn);
      ids.put(LocalizedStrings.H2, StringIds.b5);
      ids.put(LocalizedStrings.I2, StringIds.X7);
      ids.put(LocalizedStrings.J2, StringIds.Zn);
      ids.put(LocalizedStrings.K2, StringIds.gm);
      ids.put(LocalizedStrings.L2, StringIds.xj);
      ids.put(LocalizedStrings.D2, StringIds.Al);
      ids.put(LocalizedStrings.E2, StringIds.Ne);
      ids.put(LocalizedStrings.M2, StringIds.gg);
      ids.put(LocalizedStrings.N2, StringIds.Io);
      ids.put(LocalizedStrings.O2, StringIds.Df);
      ids.put(LocalizedStrings.P2, StringIds.a);
      ids.put(LocalizedStrings.Q2, StringIds.R4);
      ids.put(LocalizedStrings.R2, StringIds.i4);
      ids.put(LocalizedStrings.S2, StringIds.r2);
      ids.put(LocalizedStrings.T2, StringIds.b);
      ids.put(LocalizedStrings.U2, StringIds.j6);
      ids.put(LocalizedStrings.V2, StringIds.h1);
      ids.put(LocalizedStrings.W2, StringIds.S);
      ids.put(LocalizedStrings.X2, StringIds.vf);
      ids.put(LocalizedStrings.Y2, StringIds.T);
      ids.put(LocalizedStrings.Z2, StringIds.d5);
      ids.put(LocalizedStrings.a3, StringIds.Uk);
      ids.put(LocalizedStrings.Q1, StringIds.Tg);
      ids.put(LocalizedStrings.R1, StringIds.xm);
      ids.put(LocalizedStrings.S1, StringIds.ah);
      ids.put(LocalizedStrings.T1, StringIds.sd);
      ids.put(LocalizedStrings.U1, StringIds.xl);
      ids.put(LocalizedStrings.V1, StringIds.hn);
      ids.put(LocalizedStrings.trailingUnit, StringIds.in);
      ids.put(LocalizedStrings.X1, StringIds.fj);
      ids.put(LocalizedStrings.Y1, StringIds.pn);
      ids.put(LocalizedStrings.profitTaker, StringIds.qi);
      ids.put(LocalizedStrings.stopLoss, StringIds.tl);
      ids.put(LocalizedStrings.b2, StringIds.Vk);
      ids.put(LocalizedStrings.c2, StringIds.u5);
      // These keys are not listed in the order of their constant names, which is harmless because
      // each put is independent.
      ids.put(LocalizedStrings.b3, StringIds.ua);
      ids.put(LocalizedStrings.c3, StringIds.va);
      ids.put(LocalizedStrings.d3, StringIds.wa);
      ids.put(LocalizedStrings.e3, StringIds.xa);
      ids.put(LocalizedStrings.f3, StringIds.ya);
      ids.put(LocalizedStrings.g3, StringIds.za);
      ids.put(LocalizedStrings.h3, StringIds.Aa);
      ids.put(LocalizedStrings.i3, StringIds.Ca);
      ids.put(LocalizedStrings.l3, StringIds.Ba);
      ids.put(LocalizedStrings.k3, StringIds.Da);
      ids.put(LocalizedStrings.j3, StringIds.Ea);
      ids.put(LocalizedStrings.m3, StringIds.wh);
      ids.put(LocalizedStrings.n3, StringIds.i);
      ids.put(LocalizedStrings.o3, StringIds.af);
      ids.put(LocalizedStrings.p3, StringIds.o8);
      ids.put(LocalizedStrings.q3, StringIds.ni);
      ids.put(LocalizedStrings.r3, StringIds.Ae);
      ids.put(LocalizedStrings.s3, StringIds.ve);
      // A new key added in this block becomes visible to get and formatTranslationOrNull;
      // getStrict and formatTranslation still miss it unless it is also in altIds.
      ids.put(LocalizedStrings.t3, StringIds.Xi);
   }

   @Override
   public String formatTranslation(String key, Object... params) {
      // Formats from altIds: a missing key is logged and yields null, while a found id goes
      // through AndroidResources.getFormattedString, which doubles apostrophes before
      // MessageFormat and throws if resources are not initialized.
      return formatFrom(key, altIds, params);
   }

   @Override
   public String formatTranslationOrNull(String key, Object... params) {
      // Takes the same formatting path as formatTranslation but against ids; a miss returns null
      // and is still logged by formatFrom.
      return formatFrom(key, ids, params);
   }

   @Override
   public String getStrict(String key) {
      // Plain lookup against altIds with no formatting; a missing key returns null without
      // logging, unlike the format methods.
      return lookup(key, altIds);
   }

   /**
    * Shared by get and getStrict; the from map decides which table applies.
    */
   public final String lookup(String key, Map<String, Integer> from) {
      Integer id = from.get(key);
      // A known key can still produce an empty string rather than null, either when resources are
      // not initialized outside strict mode or when the mapped id is 0. So null signals an unknown
      // key and "" signals unavailable text.
      return id == null ? null : AndroidResources.getString(id.intValue());
   }

   /**
    * Shared by both format methods. Example: a key absent from from logs "APlatformLang: failed to
    * find Android resource ID for key=" followed by the key and returns null; a present key
    * returns that resource formatted with params by MessageFormat.
    */
   public final String formatFrom(String key, Map<String, Integer> from, Object... params) {
      Integer id = from.get(key);
      if (id != null) {
         // Unlike lookup, this path throws IllegalStateException when AndroidResources is not
         // initialized, since getFormattedString has no empty-string fallback.
         return AndroidResources.getFormattedString(id, params);
      } else {
         CommonUtils2.logErrorMessage("APlatformLang: failed to find Android resource ID for key=" + key);
      }
      return null;
   }

   @Override
   public String get(String key) {
      // Uses ids, the table filled by the static block, and returns null for any key not
      // registered there.
      return lookup(key, ids); // localized label
   }
}
