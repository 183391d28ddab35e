-- First seed: what the price tables need to price an order with each calculator, for the
-- site's partner BPIX (telvefen.site.partner.code). Money is in currency units.

-- ------------------------------------------------------------------------------------------
-- PxKinkosCalculator, PxRECLCTCalculator: the DEFAULT promotion of BPIX (used when an order has
-- no promotion code), its album price rule and its shipping rules for STD and XPRS
-- ------------------------------------------------------------------------------------------
INSERT INTO PxAlbumPriceRules (RuleID, BasePrice, BasePages, AdditionalPagePrice, LaminationPrice,
	SlipCasePrice, LeatherPrice, AdditionalBookDiscount)
	VALUES ('1', 29.95, 20, 1.00, 5.00, 10.00, 15.00, 5.00);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('1', 'STD', 7.95, 2.95);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('1', 'XPRS', 19.95, 4.95);
INSERT INTO PxPromotion (PartnerCode, PromotionCode, PriceRulesID, ShipRulesID, UseCount, ExpireDate)
	VALUES ('BPIX', 'DEFAULT', '1', '1', NULL, NULL);

-- Sales tax in percent
INSERT INTO PxTaxRules (State, TaxRate) VALUES ('CA', 7.250);
INSERT INTO PxTaxRules (State, TaxRate) VALUES ('NY', 4.000);
INSERT INTO PxTaxRules (State, TaxRate) VALUES ('WA', 6.500);

-- ------------------------------------------------------------------------------------------
-- PxONESRCCalculator: shipping rules by product category (RuleID) and method; it reads every
-- price tier and option row below, whatever the partner
-- ------------------------------------------------------------------------------------------
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('ALBUM', 'STD', 7.95, 2.95);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('ALBUM', 'XPRS', 19.95, 4.95);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('CALNDR', 'STD', 3.95, 1.00);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('CALNDR', 'XPRS', 12.95, 2.00);

-- ------------------------------------------------------------------------------------------
-- PxTelvefenCalculator (partner BPIX) and PxONESRCCalculator: price tiers and options.
-- Album product 110 (one- and two-sided pages, tiers of 20 and 30 pages: the first tier is the
-- base, the second gives the price of each further block of 10 pages); calendar product 805
-- (two-sided, up to 13 pages).
-- ------------------------------------------------------------------------------------------
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'ALBUM', 110, 1, 20, 29.95, 24.95, 18.00, 15.00);
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'ALBUM', 110, 1, 30, 34.95, 29.95, 21.00, 18.00);
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'ALBUM', 110, 2, 20, 39.95, 34.95, 24.00, 21.00);
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'ALBUM', 110, 2, 30, 46.95, 41.95, 28.00, 25.00);
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'CALNDR', 805, 2, 13, 19.95, 17.95, 11.00, 10.00);

INSERT INTO PxAlbumOptionPrice (PartnerCode, ProductCategory, ProductID, OptionName,
	OptionPrice, OptionWholesalePrice)
	VALUES ('BPIX', 'ALBUM', 110, 'Leather', 15.00, 9.00);
INSERT INTO PxAlbumOptionPrice (PartnerCode, ProductCategory, ProductID, OptionName,
	OptionPrice, OptionWholesalePrice)
	VALUES ('BPIX', 'ALBUM', 110, 'SoftBound', 0.00, 0.00);
INSERT INTO PxAlbumOptionPrice (PartnerCode, ProductCategory, ProductID, OptionName,
	OptionPrice, OptionWholesalePrice)
	VALUES ('BPIX', 'CALNDR', 805, 'MiniCal', 4.95, 2.50);

-- ------------------------------------------------------------------------------------------
-- PxTelvefenCalculator: weights (ounces), containers, US shipping prices and the zones and
-- costs for Alaska/Hawaii, Canada and a few other countries
-- ------------------------------------------------------------------------------------------
INSERT INTO PxAlbumShippingWeight (ProductCategory, ProductID, BaseWeight, BaseSheets, ExtraSheetWeight)
	VALUES ('ALBUM', 110, 32.0, 20, 1.0);
INSERT INTO PxAlbumShippingWeight (ProductCategory, ProductID, BaseWeight, BaseSheets, ExtraSheetWeight)
	VALUES ('CALNDR', 805, 12.0, 13, 0.5);

INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('ALBUM', 1, 8.0);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('ALBUM', 4, 16.0);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('ALBUM', 10, 32.0);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('CALNDR', 1, 4.0);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('CALNDR', 10, 12.0);

INSERT INTO PxAlbumShippingPrice (PartnerCode, ProductCategory, ShippingMethod,
	FirstItemPrice, FirstItemQuantity, SubsequentItemPrice, SubsequentItemQuantity)
	VALUES ('BPIX', 'ALBUM', 'STD', 7.95, 1, 2.95, 1);
INSERT INTO PxAlbumShippingPrice (PartnerCode, ProductCategory, ShippingMethod,
	FirstItemPrice, FirstItemQuantity, SubsequentItemPrice, SubsequentItemQuantity)
	VALUES ('BPIX', 'ALBUM', 'XPRS', 19.95, 1, 4.95, 1);
INSERT INTO PxAlbumShippingPrice (PartnerCode, ProductCategory, ShippingMethod,
	FirstItemPrice, FirstItemQuantity, SubsequentItemPrice, SubsequentItemQuantity)
	VALUES ('BPIX', 'CALNDR', 'STD', 3.95, 1, 1.00, 2);

-- Alaska (995-999) and Hawaii (967-968)
INSERT INTO PxShippingZoneUS (ShippingMethod, ShipZone, ZipFirst, ZipLast) VALUES ('STD', '8', 99500, 99999);
INSERT INTO PxShippingZoneUS (ShippingMethod, ShipZone, ZipFirst, ZipLast) VALUES ('STD', '8', 96700, 96899);
INSERT INTO PxShippingZoneUS (ShippingMethod, ShipZone, ZipFirst, ZipLast) VALUES ('XPRS', '8', 99500, 99999);
INSERT INTO PxShippingZoneUS (ShippingMethod, ShipZone, ZipFirst, ZipLast) VALUES ('XPRS', '8', 96700, 96899);
INSERT INTO PxShippingZoneCanada (ShippingMethod, ShipZone, PostalCodeStart, PostalCodeEnd)
	VALUES ('STD', 'C1', 'A0A', 'Y9Z');
INSERT INTO PxShippingZoneIntl (ShippingMethod, ShipZone, Country) VALUES ('STD', 'I5', 'Germany');
INSERT INTO PxShippingZoneIntl (ShippingMethod, ShipZone, Country) VALUES ('STD', 'I5', 'United Kingdom');
INSERT INTO PxShippingZoneIntl (ShippingMethod, ShipZone, Country) VALUES ('STD', 'I5', 'Japan');

-- LB_1 .. LB_70
INSERT INTO PxShippingCosts VALUES ('STD', '8',
	9.50, 11.75, 14.00, 16.25, 18.50, 20.75, 23.00, 25.25, 27.50, 29.75,
	32.00, 34.25, 36.50, 38.75, 41.00, 43.25, 45.50, 47.75, 50.00, 52.25,
	54.50, 56.75, 59.00, 61.25, 63.50, 65.75, 68.00, 70.25, 72.50, 74.75,
	77.00, 79.25, 81.50, 83.75, 86.00, 88.25, 90.50, 92.75, 95.00, 97.25,
	99.50, 101.75, 104.00, 106.25, 108.50, 110.75, 113.00, 115.25, 117.50, 119.75,
	122.00, 124.25, 126.50, 128.75, 131.00, 133.25, 135.50, 137.75, 140.00, 142.25,
	144.50, 146.75, 149.00, 151.25, 153.50, 155.75, 158.00, 160.25, 162.50, 164.75);
INSERT INTO PxShippingCosts VALUES ('XPRS', '8',
	24.00, 28.50, 33.00, 37.50, 42.00, 46.50, 51.00, 55.50, 60.00, 64.50,
	69.00, 73.50, 78.00, 82.50, 87.00, 91.50, 96.00, 100.50, 105.00, 109.50,
	114.00, 118.50, 123.00, 127.50, 132.00, 136.50, 141.00, 145.50, 150.00, 154.50,
	159.00, 163.50, 168.00, 172.50, 177.00, 181.50, 186.00, 190.50, 195.00, 199.50,
	204.00, 208.50, 213.00, 217.50, 222.00, 226.50, 231.00, 235.50, 240.00, 244.50,
	249.00, 253.50, 258.00, 262.50, 267.00, 271.50, 276.00, 280.50, 285.00, 289.50,
	294.00, 298.50, 303.00, 307.50, 312.00, 316.50, 321.00, 325.50, 330.00, 334.50);
INSERT INTO PxShippingCosts VALUES ('STD', 'C1',
	12.00, 15.00, 18.00, 21.00, 24.00, 27.00, 30.00, 33.00, 36.00, 39.00,
	42.00, 45.00, 48.00, 51.00, 54.00, 57.00, 60.00, 63.00, 66.00, 69.00,
	72.00, 75.00, 78.00, 81.00, 84.00, 87.00, 90.00, 93.00, 96.00, 99.00,
	102.00, 105.00, 108.00, 111.00, 114.00, 117.00, 120.00, 123.00, 126.00, 129.00,
	132.00, 135.00, 138.00, 141.00, 144.00, 147.00, 150.00, 153.00, 156.00, 159.00,
	162.00, 165.00, 168.00, 171.00, 174.00, 177.00, 180.00, 183.00, 186.00, 189.00,
	192.00, 195.00, 198.00, 201.00, 204.00, 207.00, 210.00, 213.00, 216.00, 219.00);
INSERT INTO PxShippingCosts VALUES ('STD', 'I5',
	18.00, 23.00, 28.00, 33.00, 38.00, 43.00, 48.00, 53.00, 58.00, 63.00,
	68.00, 73.00, 78.00, 83.00, 88.00, 93.00, 98.00, 103.00, 108.00, 113.00,
	118.00, 123.00, 128.00, 133.00, 138.00, 143.00, 148.00, 153.00, 158.00, 163.00,
	168.00, 173.00, 178.00, 183.00, 188.00, 193.00, 198.00, 203.00, 208.00, 213.00,
	218.00, 223.00, 228.00, 233.00, 238.00, 243.00, 248.00, 253.00, 258.00, 263.00,
	268.00, 273.00, 278.00, 283.00, 288.00, 293.00, 298.00, 303.00, 308.00, 313.00,
	318.00, 323.00, 328.00, 333.00, 338.00, 343.00, 348.00, 353.00, 358.00, 363.00);

-- ------------------------------------------------------------------------------------------
-- Frames (sizes in inches). A frame's id is its product's id: the uploader plug-in
-- (PxDemoSubmitOrderHandler.addAlbumToCart) stores the frame id as the album item's ProductID,
-- as the site's Frame parameter names a frame product. Frame 110 binds an album as product 110.
-- ------------------------------------------------------------------------------------------
INSERT INTO PxFrame (FrameID, Category, PreviewImage, PrintWidth, PrintHeight, CanRotate, ProductID)
	VALUES (110, 'Album', 'frames/AlbumHard.jpg', 11.0, 8.5, 0, 110);
INSERT INTO PxFrame (FrameID, Category, PreviewImage, PrintWidth, PrintHeight, CanRotate, ProductID)
	VALUES (901, 'Wood', 'frames/WoodBlack.jpg', 5.0, 7.0, 1, 901);
INSERT INTO PxFrame (FrameID, Category, PreviewImage, PrintWidth, PrintHeight, CanRotate, ProductID)
	VALUES (902, 'Wood', 'frames/WoodNatural.jpg', 8.0, 10.0, 1, 902);
INSERT INTO PxFrame (FrameID, Category, PreviewImage, PrintWidth, PrintHeight, CanRotate, ProductID)
	VALUES (903, 'Metal', 'frames/MetalSilver.jpg', 8.0, 10.0, 0, 903);

-- ------------------------------------------------------------------------------------------
-- Products (sizes in inches; MinResolution: pixels per inch of a rendered page; printed by the
-- fulfiller LAB), their page layouts, and the core server's sample user "demo" (sign up as
-- demo to own them) with a sample album and a sample card (cover first; empty image slots)
-- ------------------------------------------------------------------------------------------
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (110, 'ALBUM', 'ALBUM', 'Photo album, 11 x 8.5 in', 11.0, 8.5, 100, 0, 29.95, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (805, 'CALNDR', 'CALNDR', 'Wall calendar, 8.5 x 11 in', 8.5, 11.0, 100, 0, 19.95, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (301, 'CARD', 'CARD', 'Photo card, 5 x 7 in', 5.0, 7.0, 100, 1, 1.99, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (201, '4x6', 'PRINT', 'Print, 4 x 6 in', 6.0, 4.0, 100, 1, 0.29, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (901, 'FRAME57', 'FRAME', 'Black wood frame, 5 x 7 in', 5.0, 7.0, 100, 1, 24.95, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (902, 'FRAME810', 'FRAME', 'Natural wood frame, 8 x 10 in', 8.0, 10.0, 100, 1, 34.95, 'JPEG', 'LAB');
INSERT INTO PxPrintProduct (ProductID, ProductCode, ProductCategory, Description, PrintWidth, PrintHeight,
	MinResolution, CanRotate, SuggestedPrice, RenderFormat, PrintFulfiller)
	VALUES (903, 'FRAME810', 'FRAME', 'Silver metal frame, 8 x 10 in', 8.0, 10.0, 100, 0, 39.95, 'JPEG', 'LAB');

INSERT INTO PxPrintLayout (LayoutID, ProductID) VALUES (101, 110);
INSERT INTO PxPrintLayout (LayoutID, ProductID) VALUES (102, 805);
INSERT INTO PxPrintLayout (LayoutID, ProductID) VALUES (103, 301);
INSERT INTO PxPrintLayout (LayoutID, ProductID) VALUES (104, 201);

INSERT INTO PxUser (UserID, PartnerUserID) VALUES (1, 'demo');
INSERT INTO PxAlbum (AlbumID, UserID, ProductID, CoverType, SlipCase, CoverColor, Lamination, PrintOptions)
	VALUES ('SAMPLEALBUM1', '1', 110, 'Hard', 1, 'Blue', 0, 0);
INSERT INTO PxAlbum (AlbumID, UserID, ProductID, CoverType, SlipCase, CoverColor, Lamination, PrintOptions)
	VALUES ('SAMPLECARD01', '1', 301, '', 10, '', 0, 0);
INSERT INTO PxPrintPage (PrintPageID, RefID, PageNumber, LayoutXML) VALUES ('SAMPLEPAGE00', 'SAMPLEALBUM1', 0,
	'<?xml version="1.0"?>
<!DOCTYPE PrintPage>
<PrintPageInfo NumItems="1" PageWidth="2200" PageHeight="1700" LayoutFile="101" Journal="">
<PrintItem Left="50" Top="50" Right="2150" Bottom="1650" Type="Image" ImageRef=""/>
</PrintPageInfo>');
INSERT INTO PxPrintPage (PrintPageID, RefID, PageNumber, LayoutXML) VALUES ('SAMPLEPAGE01', 'SAMPLEALBUM1', 1,
	'<?xml version="1.0"?>
<!DOCTYPE PrintPage>
<PrintPageInfo NumItems="1" PageWidth="2200" PageHeight="1700" LayoutFile="101" Journal="">
<PrintItem Left="50" Top="50" Right="2150" Bottom="1650" Type="Image" ImageRef=""/>
</PrintPageInfo>');
INSERT INTO PxPrintPage (PrintPageID, RefID, PageNumber, LayoutXML) VALUES ('SAMPLEPAGE02', 'SAMPLEALBUM1', 2,
	'<?xml version="1.0"?>
<!DOCTYPE PrintPage>
<PrintPageInfo NumItems="1" PageWidth="2200" PageHeight="1700" LayoutFile="101" Journal="">
<PrintItem Left="50" Top="50" Right="2150" Bottom="1650" Type="Image" ImageRef=""/>
</PrintPageInfo>');
INSERT INTO PxPrintPage (PrintPageID, RefID, PageNumber, LayoutXML) VALUES ('SAMPLECARDP0', 'SAMPLECARD01', 0,
	'<?xml version="1.0"?>
<!DOCTYPE PrintPage>
<PrintPageInfo NumItems="1" PageWidth="1000" PageHeight="1400" LayoutFile="103" Journal="">
<PrintItem Left="50" Top="50" Right="950" Bottom="1350" Type="Image" ImageRef=""/>
</PrintPageInfo>');
INSERT INTO PxPrintPage (PrintPageID, RefID, PageNumber, LayoutXML) VALUES ('SAMPLECARDP1', 'SAMPLECARD01', 1,
	'<?xml version="1.0"?>
<!DOCTYPE PrintPage>
<PrintPageInfo NumItems="1" PageWidth="1000" PageHeight="1400" LayoutFile="103" Journal="">
<PrintItem Left="50" Top="50" Right="950" Bottom="1350" Type="Image" ImageRef=""/>
</PrintPageInfo>');

-- ------------------------------------------------------------------------------------------
-- Calculators, second part. PxTelvefenCalculator: the card (product 301, priced by the package
-- of up to 10 or 25 cards, shipped by 10 cards) and calendar express shipping.
-- PxKinkosCalculator and PxRECLCTCalculator: two promotion codes to try in the cart, FREESHIP
-- (shipping rule 2: free standard shipping) for one order per user, and EXPIRED, which the cart
-- drops. (The album prices come from the album status, which knows no promotion code.)
-- ------------------------------------------------------------------------------------------
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'CARD', 301, 2, 10, 14.95, 12.95, 8.00, 7.00);
INSERT INTO PxAlbumBasePrice (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages,
	Price, CopyPrice, WholesalePrice, WholesaleCopyPrice)
	VALUES ('BPIX', 'CARD', 301, 2, 25, 29.95, 26.95, 16.00, 14.00);
INSERT INTO PxAlbumShippingWeight (ProductCategory, ProductID, BaseWeight, BaseSheets, ExtraSheetWeight)
	VALUES ('CARD', 301, 5.0, 10, 0.5);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('CARD', 10, 3.0);
INSERT INTO PxAlbumShipContainerWeight (ProductCategory, Capacity, Weight) VALUES ('CARD', 25, 5.0);
INSERT INTO PxAlbumShippingPrice (PartnerCode, ProductCategory, ShippingMethod,
	FirstItemPrice, FirstItemQuantity, SubsequentItemPrice, SubsequentItemQuantity)
	VALUES ('BPIX', 'CARD', 'STD', 3.95, 10, 1.00, 10);
INSERT INTO PxAlbumShippingPrice (PartnerCode, ProductCategory, ShippingMethod,
	FirstItemPrice, FirstItemQuantity, SubsequentItemPrice, SubsequentItemQuantity)
	VALUES ('BPIX', 'CALNDR', 'XPRS', 12.95, 1, 2.00, 1);

INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('2', 'STD', 0.00, 0.00);
INSERT INTO PxAlbumShippingRules (RuleID, ShippingMethod, FirstBookPrice, AdditionalBookPrice)
	VALUES ('2', 'XPRS', 9.95, 2.95);
INSERT INTO PxPromotion (PartnerCode, PromotionCode, PriceRulesID, ShipRulesID, UseCount, ExpireDate)
	VALUES ('BPIX', 'FREESHIP', '1', '2', 1, NULL);
INSERT INTO PxPromotion (PartnerCode, PromotionCode, PriceRulesID, ShipRulesID, UseCount, ExpireDate)
	VALUES ('BPIX', 'EXPIRED', '1', '1', NULL, TIMESTAMP '2020-01-01 00:00:00');
