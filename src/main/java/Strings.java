/*
 * Holds shared UI constants: a small plain system font and measures derived from it, colour and
 * key-code tables, and the help, introduction and credits strings.
 */
import javax.microedition.lcdui.Font;

public final class Strings {
	public static final int fontHeight;

	public static final Font font;

	static {
		Font.getDefaultFont();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}

	/**
	 * These initializers come after the static block, and Java runs them in text order, so font
	 * and fontHeight are already set. With a font height of 12, lineOffset is 6 and lineSpacing is
	 * 16.
	 */
	public static final int sampleCharWidth = font.charWidth('我'), lineOffset = fontHeight >> 1,
			lineSpacing = fontHeight + 4;

	public static final int[] gaugeColors = {0xa73102, 0xdf7300, 0x134fda, 0x2a9bf9};

	public static final byte[] keyCodes = {-0x78, -0x77, -0x76, -0x75, -0x74, -0x73, -0x72, -0x71, -0x70, -0x6f, -0x6e};

	public static final int[] basicColors = {1, //1空心白
			0xffffff, //不透明白
			0x000000, //不透明黑
			0xff0000, //不透明红
			0x00ff00, //不透明绿
			0x0000ff //不透明蓝
	};

	/**
	 * Indices 0 to 19 each return their own tip, and any other index, including a negative one,
	 * returns the last tip.
	 */
	public static String getHelpText(int index) {
		switch (index) {
			case 0:return "关闭音乐可以使游戏更加流畅";
			case 1:return "游戏系统中可以即时保存游戏";
			case 2:return "游戏中9键使用御剑飞行，穿越障碍不触敌";
			case 3:return "游戏中0键可以快速查看任务";
			case 4:return "游戏中 1 键可以快速催熟药草";
			case 5:return "储物袋中藏有装备、金钱和炼器材料";
			case 6:return "人物技能随着使用次数而升级。";
			case 7:return "使用杀轻松秒杀全部本次战斗全部怪";
			case 8:return "商店里的法器可以大大提升英雄的战斗力。";
			case 9:return "收集药草可炼制丹药";
			case 10:return "收集灵气可催熟药草";
			case 11:return "某些丹药可增加生命上限";
			case 12:return "炼丹系统可以炼出各种所需丹药";
			case 13:return "炼器系统可以炼制高等法器轻松打怪";
			case 14:return "镶嵌辅助材料可增加法器威能";
			case 15:return "太阴火精可100%炼制法器成功";
			case 16:return "三味真火炼制失败时主材料保留";
			case 17:return "纯阳地火炼制失败时材料作废";
			case 18:return "某些丹药可增加灵力上限";
			case 19:return "某些丹药可增加经验，免除打怪升级的枯燥";
			default:return "如果低于怪物等级，可以在适合地点打怪练级";
		}
	}

	/**
	 * Entries are short fragments, and empty strings separate sections that start with
	 * angle-bracket headers.
	 */
	public static String[] introTexts =
	{"<游戏简介>", "讲述了一个普", "通的山村穷小", "子，偶然之下", "，跨入到一个", "江湖小门派，",
			"成了一名记名", "弟子。虽然资", "质平庸，但依", "靠自身努力和", "合理算计，进", "入到修仙者的", "行列并和其他",
			"巨枭魔头、仙", "宗仙师并列于", "山海内外。", "", "<操作说明>", "方向键或", "2468键：", "控制移动方向", "",
			"确认键或5键：", "确定、对话、", "宝箱", "0键：", "查看任务",
			"1键：", "药草催熟", "3键：", "炼丹", "7键：", "炼器", "9键：", "御剑飞行", "", "左软键：菜单", "右软键：商店",
			""};

	/**
	 * Uses the same format as introTexts: angle-bracket headers, short fragments and empty strings
	 * between sections.
	 */
	public static String[] creditsTexts = {"<游戏名称>", "凡人修仙传",
																							"之七派六宗", "", "<游戏开发商>", "示例互娱",
							"演示游戏", "工作室", "", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "support@", "game.example",
							"", "- 制作群 -", "<程序>", "程序员甲", "程序员乙", "<策划>", "策划甲", "策划乙", "<美术>", "美术甲", "美术乙",
							"美术丙", "<测试>", "测试甲", "测试乙", "测试丙", "测试丁",
							"<特别感谢>", "鸣谢甲", "鸣谢乙", "鸣谢丙", "鸣谢丁",
							"<工作室负责人>", "负责人甲"};
}
