package app.ids;

// Resource ids, each named after its hexadecimal value.
public final class ResourceIds
{
  /**
   * Each constant's value is the decimal form of the hexadecimal in its name, e.g. 0x7F0700C9 =
   * 2131165385; keep name and value in step when adding one.
   */
  public static final int ID_7F0700C9 = 2131165385;
  public static final int ID_7F0700CA = 2131165386;
  public static final int ID_7F0700CD = 2131165389;
  public static final int ID_7F0700CE = 2131165390;
  public static final int ID_7F0700CF = 2131165391;
  public static final int ID_7F0700D0 = 2131165392;
  public static final int ID_7F0700D1 = 2131165393;
  public static final int ID_7F0700D2 = 2131165394;
  public static final int ID_7F0700D3 = 2131165395;
  public static final int ID_7F0700D4 = 2131165396;
  public static final int ID_7F0700D8 = 2131165400;
  public static final int ID_7F0700FE = 2131165438;
  public static final int ID_7F0700FF = 2131165439;
  public static final int ID_7F070101 = 2131165441;
  public static final int ID_7F070104 = 2131165444;
  public static final int ID_7F070105 = 2131165445;
  public static final int ID_7F070155 = 2131165525;
  public static final int ID_7F07016F = 2131165551;
  public static final int ID_7F070170 = 2131165552;
  public static final int ID_7F070173 = 2131165555;
  public static final int ID_7F070175 = 2131165557;
  public static final int ID_7F070176 = 2131165558;
  public static final int ID_7F07017A = 2131165562;
  public static final int ID_7F070180 = 2131165568;
  public static final int ID_7F07018A = 2131165578;
  public static final int ID_7F07018B = 2131165579;
  /**
   * Declaration order is not sorted by value, so do not rely on order when searching for an id.
   */
  public static final int ID_7F07000E = 2131165198;
  public static final int ID_7F070195 = 2131165589;
  public static final int ID_7F07000F = 2131165199;
  public static final int ID_7F0701A0 = 2131165600;
  public static final int ID_7F070060 = 2131165280;
  public static final int ID_7F0701AE = 2131165614;
  public static final int ID_7F070065 = 2131165285;
  public static final int ID_7F0701AF = 2131165615;
  public static final int ID_7F070072 = 2131165298;
  public static final int ID_7F0701CD = 2131165645;
  public static final int ID_7F070088 = 2131165320;
  public static final int ID_7F0701D0 = 2131165648;
  public static final int ID_7F0700A6 = 2131165350;
  public static final int ID_7F0701D2 = 2131165650;
  public static final int ID_7F0700A9 = 2131165353;
  public static final int ID_7F0701D3 = 2131165651;
  public static final int ID_7F0700AC = 2131165356;
  public static final int ID_7F0701E3 = 2131165667;
  public static final int ID_7F0700AD = 2131165357;
  public static final int ID_7F0701F0 = 2131165680;
  public static final int ID_7F0700AE = 2131165358;
  public static final int ID_7F0701F2 = 2131165682;
  public static final int ID_7F0700AF = 2131165359;
  public static final int ID_7F070200 = 2131165696;
  public static final int ID_7F0700B0 = 2131165360;
  public static final int ID_7F070201 = 2131165697;
  public static final int ID_7F0700B1 = 2131165361;
  public static final int ID_7F070202 = 2131165698;
  public static final int ID_7F0700B4 = 2131165364;
  public static final int ID_7F070203 = 2131165699;
  public static final int ID_7F0700B5 = 2131165365;
  public static final int ID_7F070228 = 2131165736;
  public static final int ID_7F0700B6 = 2131165366;
  public static final int ID_7F07023C = 2131165756;
  public static final int ID_7F0700B7 = 2131165367;
  public static final int ID_7F070247 = 2131165767;
  public static final int ID_7F0700B8 = 2131165368;
  public static final int ID_7F070248 = 2131165768;
  public static final int ID_7F0700B9 = 2131165369;
  public static final int ID_7F070255 = 2131165781;
  public static final int ID_7F0700BA = 2131165370;
  public static final int ID_7F070269 = 2131165801;
  public static final int ID_7F0700BB = 2131165371;
  public static final int ID_7F070270 = 2131165808;
  public static final int ID_7F0700BE = 2131165374;
  public static final int ID_7F070276 = 2131165814;
  public static final int ID_7F0700BF = 2131165375;
  public static final int ID_7F07029F = 2131165855;
  public static final int ID_7F0700C7 = 2131165383;
  public static final int ID_7F0702A0 = 2131165856;
  public static final int ID_7F0700C8 = 2131165384;
  public static final int ID_7F0702A2 = 2131165858;
  /**
   * Values jump here from 0x7F0702A2 to 0x7F070442; the ids are not contiguous.
   */
  public static final int ID_7F070442 = 2131166274;
  public static final int ID_7F070443 = 2131166275;
  public static final int ID_7F070446 = 2131166278;
  public static final int ID_7F07044A = 2131166282;
  public static final int ID_7F07045F = 2131166303;
  public static final int ID_7F07056E = 2131166574;
  public static final int ID_7F070590 = 2131166608;
  public static final int ID_7F070592 = 2131166610;
  public static final int ID_7F070593 = 2131166611;
  public static final int ID_7F070594 = 2131166612;
  public static final int ID_7F070595 = 2131166613;
  public static final int ID_7F070596 = 2131166614;
  public static final int ID_7F07059C = 2131166620;
  public static final int ID_7F0705A3 = 2131166627;
  public static final int ID_7F0705A4 = 2131166628;
  public static final int ID_7F0705A5 = 2131166629;
  public static final int ID_7F0705A8 = 2131166632;
  public static final int ID_7F0705AA = 2131166634;
  public static final int ID_7F0705AB = 2131166635;
  public static final int ID_7F0705AD = 2131166637;
  public static final int ID_7F0705D4 = 2131166676;
  public static final int ID_7F070610 = 2131166736;
  public static final int ID_7F070611 = 2131166737;
  public static final int ID_7F070645 = 2131166789;
  public static final int ID_7F070648 = 2131166792;
  public static final int ID_7F070652 = 2131166802;
  public static final int ID_7F070653 = 2131166803;
  public static final int ID_7F07065D = 2131166813;
  public static final int ID_7F07065E = 2131166814;
  public static final int ID_7F070665 = 2131166821;
  public static final int ID_7F070666 = 2131166822;
  public static final int ID_7F070667 = 2131166823;
  public static final int ID_7F070668 = 2131166824;
  public static final int ID_7F070671 = 2131166833;
  public static final int ID_7F070672 = 2131166834;
  public static final int ID_7F070676 = 2131166838;
  public static final int ID_7F070679 = 2131166841;
  public static final int ID_7F07067A = 2131166842;
  public static final int ID_7F07067B = 2131166843;
  public static final int ID_7F070699 = 2131166873;
  public static final int ID_7F07069A = 2131166874;
  public static final int ID_7F07069E = 2131166878;
  public static final int ID_7F07069F = 2131166879;
  public static final int ID_7F0706A2 = 2131166882;
  public static final int ID_7F0706A4 = 2131166884;
  public static final int ID_7F0706A5 = 2131166885;
  public static final int ID_7F0706A6 = 2131166886;
  public static final int ID_7F0706A7 = 2131166887;
  public static final int ID_7F0706AF = 2131166895;
  public static final int ID_7F0706B6 = 2131166902;
  public static final int ID_7F0706B8 = 2131166904;
  public static final int ID_7F0706B9 = 2131166905;
  public static final int ID_7F0706BA = 2131166906;
  public static final int ID_7F0706BF = 2131166911;
  public static final int ID_7F0706C0 = 2131166912;
  public static final int ID_7F0706C3 = 2131166915;
}
